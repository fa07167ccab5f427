/*
 * Runs a full-screen MIDP canvas that shows a timed splash, then a main menu with level selection,
 * records, info, controls and buy screens, then a loading screen. Key presses are turned into a
 * bitmask for GameEngine. State is shared through static fields: screenState picks what drawScreen
 * paints and how keyPressed routes keys, while inGame and menuActive choose between menu drawing,
 * the loading screen and forwarding keys to the game. High scores, the sound flag and the unlocked
 * level count are kept as one record in the "Set" record store. runLoop loads resources and drives
 * the splash, and repaintAndWait syncs with paint through frameDone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

	public static Image backgroundImage = null;
	public static Image splashImage = null;
	public static Image menuImage = null;
	public static Image cursorImage = null;
	public static Image frameImage = null;
	/**
	 * Set when FIRE is pressed on buy screen 9; nothing here reads it back.
	 */
	public static boolean buyRequested;
	public static GameEngine game;
	/**
	 * Screen ids seen here: 0 splash, 1 main menu, 2 and 7 menu lists (7 is level select), 3
	 * records, 4 info, 5 controls, 8 loading, 9 and 10 buy screens; 6 sends keys straight to
	 * handleKey.
	 */
	public static int screenState = 0;
	/**
	 * Set by runLoop and cleared by resumeGame; while false, keys go to handleKey instead of the
	 * menu handlers, and drawScreen stops after any game drawing.
	 */
	public static boolean inGame = false;
	/**
	 * Cleared by startLoading so drawScreen paints only the loading screen, and set again by
	 * resumeGame.
	 */
	public static boolean menuActive = true;
	public static String[] menuItems;
	/**
	 * Index into CMidlet.STR_MAS_HINT, picked when loading starts.
	 */
	public int hintIndex;
	public static int selectedIndex = 0;
	/**
	 * Selection restored when records or controls return to the main menu.
	 */
	public static int savedIndex = 0;
	public static int cursorX;
	public static int cursorY;
	/**
	 * Shift that centres the fixed SCREEN_W by SCREEN_H area on the device screen, applied in
	 * applyViewport.
	 */
	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;

	public static RecordStore scoreStore;
	/**
	 * Kept in descending order by addScore; saved and loaded in this order.
	 */
	public static int[] highScores = { 0, 0, 0, 0, 0 };

	public static int[] defaultScores = { 4999, 3999, 2999, 1999, 999 };

	public static boolean soundEnabled = true;

	/**
	 * Device key codes of the soft keys found by detectSoftKeys; 0 when none was matched.
	 */
	public static int softKeyLeft;
	public static int softKeyRight;

	/**
	 * Bit set built by handleKey, for example 2 up, 128 left, 8 right, 32 down, 2048 fire, 4096
	 * and 8192 the soft keys, plus one higher bit for each digit key.
	 */
	public static int keyMask = 0;
	public static int spareCounter = 0;

	/**
	 * Reset on screen changes; drawDemoLabel measures its blink from it.
	 */
	public static long lastActivityTime;
	/**
	 * When set, the next paint clears the whole area to black before drawing.
	 */
	public static boolean needsRedraw = false;

	public static boolean showLoading = false;

	/**
	 * Set at the end of paint; repaintAndWait spins until it sees it.
	 */
	public static boolean frameDone = false;

	// Picks soft key codes by vendor API presence, then by key names.
	private void detectSoftKeys() {
		// Cleared first so a device that matches no test is left with 0 codes.
		softKeyLeft = 0;
		softKeyRight = 0;
		try {
			// If this vendor class loads, its fixed codes are used and no key names are queried.
			Class.forName("com.siemens.mp.game.Light");

			softKeyLeft = -1;
			softKeyRight = -4;
		} catch (ClassNotFoundException ex) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");

				// On this vendor, the name of code -21 decides between the negative and positive
				// 21/22 pairs.
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					softKeyLeft = -21;
					softKeyRight = -22;
				} else {
					softKeyLeft = 21;
					softKeyRight = 22;
				}
			} catch (ClassNotFoundException ex2) {

				try {
					// The -6 test runs after the 21 test, so if both names contain SOFT, -6/-7
					// wins.
					if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = 21;
						softKeyRight = 22;
					}
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = -6;
						softKeyRight = -7;
					}
				} catch (Exception ex3) {
				}
				// Scans every code from -127 to 126; a name with SOFT and "1" sets the left key
				// and one with "2" the right, so later matches override earlier ones.
				for (int keyCode = -127; keyCode < 127; keyCode++) {
					try {
						if (getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
							if (getKeyName(keyCode).indexOf("1") >= 0) {
								softKeyLeft = keyCode;
							}
							if (getKeyName(keyCode).indexOf("2") >= 0) {
								softKeyRight = keyCode;
							}
						}
					} catch (Exception ex4) {
						// getKeyName throws for codes the device does not know; each such code
						// resets the pair to -6/-7, and only matches found after it survive.
						softKeyLeft = -6;
						softKeyRight = -7;
					}
				}
			}
		}
	}

	public GameCanvas() {
		keyMask = 0;
		// Full-screen mode is switched on before the size is read, so the size covers the whole
		// display.
		setFullScreenMode(true);
		screenState = 0;
		detectSoftKeys();
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		// A screen 40 pixels wider than SCREEN_W gives offsetX 20, centring the play area.
		offsetX = screenWidth / 2 - CMidlet.SCREEN_W / 2;
		offsetY = screenHeight / 2 - CMidlet.SCREEN_H / 2;
		// Up to 4 pixels too small still centres with a small negative offset, for example
		// SCREEN_W - 4 gives -2; any smaller pins the area to the left edge.
		if (screenWidth + 4 < CMidlet.SCREEN_W) {
			offsetX = 0;
		}

		if (screenHeight + 4 < CMidlet.SCREEN_H) {
			offsetY = 0;
		}
		int savedScoresCount = 0;
		try {
			// Opens or creates the store; if this throws, the count stays 0.
			scoreStore = RecordStore.openRecordStore("Set", true);
			savedScoresCount = scoreStore.getNumRecords();
		} catch (Exception e) {
		}
		// Exactly one record is expected, as saveScores writes; an empty, failed or larger store
		// gets the defaults written back.
		if (savedScoresCount != 1) {

			resetScores();
		} else {

			loadScores();
		}
		game = new GameEngine();
		// Keeps drawScreen from drawing the game before runLoop starts.
		GameEngine.active = false;
		lastActivityTime = System.currentTimeMillis();
	}

	public final void paint(Graphics gr) {
		if (needsRedraw) {
			// Cleared before the viewport is applied, so the fill starts at the device origin, not
			// the shifted one.
			fillBackground(gr, 0);
			needsRedraw = false;
		}
		applyViewport(gr);
		drawScreen(gr);
		// Tells repaintAndWait that this frame has been drawn.
		frameDone = true;
	}

	private void drawLoading(Graphics gr) {
		// First pass after startLoading: hint plus loading text, then showLoading is cleared so
		// this text is not drawn again.
		if (showLoading && CMidlet.bLoadImage) {
			fillBackground(gr, 0);
			CMidlet.drawStringImage(gr, CMidlet.STR_MAS_HINT[hintIndex],
					CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 4, CMidlet.HCENTERVCENTER);
			CMidlet.drawStringImage(gr, "Идет загрузка...", CMidlet.SCREEN_W / 2, 290, CMidlet.HCENTERVCENTER);

			showLoading = false;
		}

		// Once bLoadImage is false while the menu is off, the hint and a prompt to press 5 are
		// shown, and showLoading is set so the first branch stays off.
		if (!CMidlet.bLoadImage && !menuActive && !showLoading) {
			fillBackground(gr, 0);
			CMidlet.drawStringImage(gr, CMidlet.STR_MAS_HINT[hintIndex],
					CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 4, CMidlet.HCENTERVCENTER);
			CMidlet.drawStringImage(gr, "Нажмите 5 для продолжения",
					CMidlet.SCREEN_W / 2, 290, CMidlet.HCENTERVCENTER);
			showLoading = true;

		}

		// Avoids dividing by zero before any load total is known.
		if (GameEngine.loadTotal == 0) {
			return;
		}

		gr.setColor(0xDDDDDD);
		gr.fillRect(120 / 2, 312, 120, 4);

		gr.setColor(0xFF0000);
		// Multiplies before dividing to keep integer precision: 30 of 60 gives a bar 59 pixels
		// wide inside the 120-pixel grey track.
		gr.fillRect(61, 313,
				118 * GameEngine.loadProgress / GameEngine.loadTotal, 2);
	}

	private void drawScreen(Graphics gr) {
		if (!menuActive) {
			drawLoading(gr);
			return;
		}
		if (game != null) {
			// Attract mode: with the menu shown but the game active outside mode 11, the game and
			// demo label are drawn and the screen states are skipped.
			if (!inGame && GameEngine.active
					&& GameEngine.mode != 11) {
				game.draw(gr);
				drawDemoLabel(gr);
				return;
			}
			if (!inGame && GameEngine.active
					&& GameEngine.mode == 11) {
				// In mode 11 only the overlay is drawn, then the inGame check below returns.
				GameEngine.drawOverlay(gr);
			}
		}
		if (!inGame) {
			return;
		}
		// States 6 and 8 have no case, so nothing more is drawn for them here.
		switch (screenState) {
			case 0: {
				drawBackground(gr);
				break;
			}
			case 1: {
				drawMenuList(gr);
				drawDemoLabel(gr);
				break;
			}
			case 2: {
				drawMenuList(gr);
				drawDemoLabel(gr);
				break;
			}
			case 7: {
				drawMenuList(gr);
				drawDemoLabel(gr);
				break;
			}

			case 9:
				drawBuy(gr);
				break;
			case 10:
				drawBuyMore(gr);
				break;
			case 3: {
				drawRecords(gr);
				break;
			}
			case 4: {
				drawInfo(gr);
				break;
			}
			case 5: {
				drawControls(gr);
				break;
			}
		}
	}

	private static void applyViewport(Graphics gr) {
		// The clip is set in device coordinates before translating; after the translate, drawing
		// uses play-area coordinates from 0,0.
		gr.setClip(offsetX, offsetY, CMidlet.SCREEN_W, CMidlet.SCREEN_H);
		gr.translate(offsetX, offsetY);
	}

	public final void runLoop() {
		inGame = true;
		CMidlet.Init();
		TextRenderer.init();
		loadMenuImages();
		loadBackgroundImages();
		try {
			// Splash timeline with T = SHOW_LOGO_TIME: the first image shows until T, then
			// backgroundImage is dropped so drawBackground falls back to splashImage; after 2T the
			// main menu opens and the loop ends.
			boolean inSplash = true;
			long splashStart = System.currentTimeMillis();
			needsRedraw = true;
			CMidlet.PlayMusic();
			while (inSplash) {

				// Yields each pass so other threads can run while the splash loops.
				GameEngine.yield();
				if (System.currentTimeMillis() - splashStart > CMidlet.SHOW_LOGO_TIME) {
					needsRedraw = true;
					if (backgroundImage != null) {
						backgroundImage = null;
						System.gc();
					}
					repaintAndWait();

				}
				if (System.currentTimeMillis() - splashStart > 2 * CMidlet.SHOW_LOGO_TIME) {
					try {
						splashImage = null;
						System.gc();
						// game.reset and the state change run inside their own try, so
						// showMainMenu still runs if reset throws.
						game.reset();
						inGame = true;
					} catch (Exception e) {
					}
					showMainMenu();
					needsRedraw = true;
					lastActivityTime = System.currentTimeMillis();
					inSplash = false;
				}
				repaintAndWait();
				GameEngine.yield();
			}
		} catch (Exception exception) {
		}
	}

	private static void resetScores() {
		try {

			// Restores the five defaults and a single unlocked level, then persists them.
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = defaultScores[i];
			}
			GameEngine.unlockedLevels = 1;
			saveScores();
		} catch (Exception e) {
		}
	}

	public static void addScore(int currentScore) {
		// A score enters only if it beats the lowest; ties with the lowest are dropped.
		if (highScores[highScores.length - 1] < currentScore) {
			highScores[highScores.length - 1] = currentScore;
		}
		// Bubbles the new entry up: {5000,4000,3000,2000,1000} plus 3500 becomes
		// {5000,4000,3500,3000,2000}; it stops at an equal score, so it lands below older equal
		// scores.
		for (int i = highScores.length - 1; i > 0; i--) {
			if (highScores[i] <= highScores[i - 1]) {
				break;
			}
			int temp = highScores[i - 1];
			highScores[i - 1] = highScores[i];
			highScores[i] = temp;
		}
		try {
			saveScores();
		} catch (Exception e) {
		}
	}

	private static void loadScores() {
		try {
			// Record 1 holds five ints, then the sound boolean, then the unlocked level count, in
			// the order saveScores writes them.
			if (scoreStore.getRecordSize(1) > 0) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						scoreStore.getRecord(1));
				DataInputStream dataStream = new DataInputStream(inputStream);

				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = dataStream.readInt();
				}

				soundEnabled = dataStream.readBoolean();
				GameEngine.unlockedLevels = dataStream
						.readInt();
				// A stored count above 1 resets scores and level count to the defaults.
				if (GameEngine.unlockedLevels > 1) {
					resetScores();
				}
				dataStream.close();
				inputStream.close();
			}
		} catch (Exception e) {
			// A short or unreadable record also falls back to defaults.
			resetScores();
		}
		// Whatever was read, the level count is 1 on return, so level select shows one level plus
		// back.
		GameEngine.unlockedLevels = 1;
	}

	public final void showMainMenu() {
		lastActivityTime = System.currentTimeMillis();
		// Drops the background image and reloads the menu images, which startLoading may have
		// freed.
		GameCanvas.backgroundImage = null;
		loadMenuImages();
		System.gc();
		screenState = 1;
		// setMenuItems zeroes selectedIndex, so callers that want another row set it after this
		// call.
		setMenuItems(CMidlet.MenuMain);
	}

	public static void saveScores() {
		try {
			// Deletes and recreates the store so it holds exactly one record, which the
			// constructor's count check and loadScores' read of record 1 need.
			if (scoreStore.getNumRecords() > 0) {
				scoreStore.closeRecordStore();
				RecordStore.deleteRecordStore("Set");
				scoreStore = RecordStore.openRecordStore("Set", true);
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(outputStream);

			for (int i = 0; i < highScores.length; i++) {
				dataStream.writeInt(highScores[i]);
			}

			// Written after the five scores and before the level count; loadScores reads in the
			// same order.
			dataStream.writeBoolean(soundEnabled);
			dataStream.writeInt(GameEngine.unlockedLevels);
			dataStream.flush();
			byte[] buffer = outputStream.toByteArray();
			scoreStore.addRecord(buffer, 0, buffer.length);
			dataStream.close();
			outputStream.close();
		} catch (Exception e) {
		}
	}

	private static void setMenuItems(String[] items) {
		if (screenState == 7) {
			// Only unlocked levels plus the last (back) entry.
			menuItems = new String[GameEngine.unlockedLevels + 1];
			// Copies the first unlockedLevels entries and then the last one; with one unlocked
			// level, {L1, L2, L3, Back} becomes {L1, Back}. items must be longer than
			// unlockedLevels.
			for (int i = 0; i < GameEngine.unlockedLevels; i++) {
				menuItems[i] = items[i];
			}
			menuItems[GameEngine.unlockedLevels] = items[items.length - 1];
		} else {
			// Keeps the caller's array itself, so writes to menuItems change that array.
			menuItems = items;
		}
		selectedIndex = 0;
	}

	private static void drawInfo(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		if (screenState == 4) {
			int y = 90;
			for (int i = 0; i < CMidlet.Info.length; i++) {
				y += 15;
				CMidlet.drawStringImage(gr,
						CMidlet.Info[i], 15,
						y, CMidlet.LEFTTOP);
				// Adds 5 pixels after each even-indexed line, giving rows at y 105, 125, 140, 160
				// and so on, in pairs.
				if (i % 2 == 0) {
					y += 5;
				}
			}
		}
	}

	private static void drawBuy(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		if (screenState == 9) {

			int y = 90;
			// One line every 15 pixels, starting at y 105.
			for (int i = 0; i < CMidlet.Buy.length; i++) {
				y += 15;
				CMidlet.drawStringImage(gr,
						CMidlet.Buy[i], 15,
						y, CMidlet.LEFTTOP);
			}
		}
	}

	private static void drawBuyMore(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		if (screenState == 10) {
			int y = 90;
			// Same layout as drawBuy, with the Buy1 text.
			for (int i = 0; i < CMidlet.Buy1.length; i++) {
				y += 15;
				CMidlet.drawStringImage(gr,
						CMidlet.Buy1[i], 15,
						y,
						CMidlet.LEFTTOP);
			}
		}
	}

	private static void drawDemoLabel(Graphics gr) {
		// Blinks the label: elapsed time modulo 1000 ms, with phase 1 from 500 to 999 ms, so it
		// shows for the second half of each second.
		long elapsed = (System.currentTimeMillis() - lastActivityTime) % 1000L;
		long phase = elapsed / 500L;
		if (phase == 1L) {
			CMidlet.drawStringImage(
					gr,
					"Демо версия",
					CMidlet.SCREEN_W / 2,
					310, CMidlet.HCENTERVCENTER);
		}
	}

	private static void drawMenuList(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		// Shows up to seven rows around the selection; with 10 items, selection 0 shows 0-6 and
		// selection 8 shows 3-9.
		int startIndex = selectedIndex - 3;
		int endIndex = selectedIndex + 3;

		if (startIndex < 0) {
			endIndex += -startIndex;
			startIndex = 0;
		}

		if (endIndex > menuItems.length - 1) {

			// Near the end the window is pulled back to end on the last item, and clamped at 0 for
			// lists of seven items or fewer.
			startIndex = menuItems.length - 1 - 6;
			if (startIndex < 0) {
				startIndex = 0;
			}
			endIndex = menuItems.length - 1;
		}

		for (int idx = startIndex; idx <= endIndex; idx++) {
			CMidlet.drawStringImage(gr, menuItems[idx], 38, 100
					+ (idx - startIndex) * 15, CMidlet.LEFTTOP);

			if (idx == selectedIndex) {

				// The cursor sits 3 pixels left of the text column and bobs vertically by a third
				// of TextRenderer.pulse(101).
				cursorX = 38 - cursorImage.getWidth() - 3;

				cursorY = 100 + (idx - startIndex) * 15
						+ TextRenderer.pulse(101) / 3;
				GameEngine.drawSprite(gr, cursorImage, cursorX, cursorY,
						CMidlet.LEFTTOP);
			}
		}

		// White bars above and below mark rows scrolled out of view.
		if (startIndex > 0) {
			gr.setColor(0xFFFFFF);
			gr.fillRect(80, 86, 320 / 4, 4);
		}

		if (endIndex != menuItems.length - 1) {
			gr.setColor(0xFFFFFF);
			gr.fillRect(80, 204, 320 / 4, 4);
		}

	}

	public static void clearScreen(Graphics gr) {
		// Fills a fixed 320 by 480 area with the current color, in whatever translation is in
		// effect.
		gr.fillRect(0, 0, 320, 480);
	}

	private static void fillBackground(Graphics gr, int color) {
		gr.setColor(color);
		clearScreen(gr);
	}

	private static void drawBackground(Graphics gr) {
		// Uses the background image if present, otherwise the splash image, each centred on black;
		// if both are null nothing is drawn.
		if (GameCanvas.backgroundImage == null) {

			if (GameCanvas.splashImage != null) {
				fillBackground(gr, 0);
				GameEngine.drawImage(gr, GameCanvas.splashImage,
						CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 2, CMidlet.HCENTERVCENTER);
				return;
			}
		} else {
			fillBackground(gr, 0);
			GameEngine.drawImage(gr, GameCanvas.backgroundImage, CMidlet.SCREEN_W / 2,
					CMidlet.SCREEN_H / 2, CMidlet.HCENTERVCENTER);
		}
	}

	private static void drawRecords(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		CMidlet
				.drawStringImage(gr, "Рекорды", 20, 105,
						CMidlet.LEFTTOP);

		// One score every 20 pixels, starting at y 125.
		for (int i = 0; i < highScores.length; i++) {
			String recordText = Integer.toString(highScores[i]);
			CMidlet.drawStringImage(gr, recordText, 35,
					110 + i * 20 + 15, 20);
		}

	}

	private static void loadMenuImages() {
		try {
			// Both loads share one try, so if the menu image fails the cursor stays unloaded too.
			menuImage = Image.createImage("/240/m240");

			cursorImage = Image.createImage("/240/c");
		} catch (Exception e) {
		}
	}

	private static void loadBackgroundImages() {
		try {
			GameCanvas.backgroundImage = Image
					.createImage("/240/l");
			GameCanvas.splashImage = Image
					.createImage("/240/o240");
		} catch (Exception e) {
		}
	}

	public final void repaintAndWait() {
		// In menus a single synchronous repaint is enough; on the splash or outside menus it waits
		// until paint sets frameDone, yielding between service calls.
		if (inGame && screenState != 0) {
			repaint();
			serviceRepaints();
		} else {
			frameDone = false;
			repaint();
			while (!frameDone) {
				serviceRepaints();
				GameEngine.yield();
			}
		}
	}

	// Sets or clears the given bits of the key mask.
	private static int updateMask(int current, int mask, boolean active) {
		int result;
		if (!active) {
			result = current & ~mask;
		} else {
			result = current | mask;
		}
		return result;
	}

	public final void keyPressed(int code) {
		try {
			// Keys are ignored during the splash.
			if (screenState == 0) {}
			else if (!inGame || screenState == 6) {

				// Outside the menus a soft key in game mode 20 first calls advanceLevel; every key
				// then reaches handleKey.
				if ((code == softKeyLeft || code == softKeyRight)
						&& GameEngine.mode == 20) {
					if (GameEngine.mode != 100) {
						game.advanceLevel();
					} else {
						GameEngine.mode = game.savedMode;
					}

					handleKey(code, true);
				} else {
					handleKey(code, true);
				}
			} else {
				switch (screenState) {
					case 1:
					case 2:
					case 4:
					case 7:
					case 8:
					case 9:
					case 10: {
						handleMenuKey(code);
						break;
					}
					// Any key on the records or controls screen returns to the main menu.
					case 3:
					case 5: {
						showMainMenu();
						selectedIndex = savedIndex;
						repaintAndWait();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleKey(int code, boolean pressed) {
		try {
			if (code == softKeyLeft) {
				// Soft keys are checked before game actions, so a soft key code that also maps to
				// an action only sets its soft bit.
				keyMask = updateMask(keyMask, 4096, pressed);
			} else if (code == softKeyRight) {
				keyMask = updateMask(keyMask, 8192, pressed);
			} else {
				int action = getGameAction(code);
				switch (action) {
					case UP: {
						if (code == KEY_NUM2) {
							keyMask = updateMask(keyMask, 32768,
									pressed);
						}
						// On press, each direction or fire clears the other four of up, left,
						// right, down and fire, so at most one is held; releases only clear their
						// own bits.
						keyMask = updateMask(keyMask, 2, pressed);
						if (pressed) {
							keyMask = updateMask(keyMask, 8, false);
							keyMask = updateMask(keyMask, 32, false);
							keyMask = updateMask(keyMask, 128, false);
							keyMask = updateMask(keyMask, 2048, false);
						}
						return;
					}
					case LEFT: {
						if (code == KEY_NUM4) {
							keyMask = updateMask(keyMask, 131072, pressed);
						}
						keyMask = updateMask(keyMask, 128, pressed);
						if (pressed) {
							keyMask = updateMask(keyMask, 8, false);
							keyMask = updateMask(keyMask, 32, false);
							keyMask = updateMask(keyMask, 2, false);
							keyMask = updateMask(keyMask, 2048, false);
						}
						return;
					}
					case RIGHT: {
						if (code == KEY_NUM6) {
							keyMask = updateMask(keyMask, 524288, pressed);
						}
						keyMask = updateMask(keyMask, 8, pressed);
						if (pressed) {
							keyMask = updateMask(keyMask, 128, false);
							keyMask = updateMask(keyMask, 32, false);
							keyMask = updateMask(keyMask, 2, false);
							keyMask = updateMask(keyMask, 2048, false);
						}
						return;
					}
					case DOWN: {
						if (code == KEY_NUM8) {
							keyMask = updateMask(keyMask, 2097152, pressed);
						}
						keyMask = updateMask(keyMask, 32, pressed);
						if (pressed) {
							keyMask = updateMask(keyMask, 8, false);
							keyMask = updateMask(keyMask, 128, false);
							keyMask = updateMask(keyMask, 2, false);
							keyMask = updateMask(keyMask, 2048, false);
						}
						return;
					}
					case FIRE: {
						if (code == KEY_NUM5) {
							keyMask = updateMask(keyMask, 262144, pressed);
						}
						keyMask = updateMask(keyMask, 2048, pressed);
						if (pressed) {
							keyMask = updateMask(keyMask, 8, false);
							keyMask = updateMask(keyMask, 128, false);
							keyMask = updateMask(keyMask, 32, false);
							keyMask = updateMask(keyMask, 2, false);
						}
						return;
					}
				}

				// Reached only when the code maps to none of the five actions; digits then set a
				// direction-like low bit plus their own high bit, with 1, 3, 7 and 9 using bits 1,
				// 4, 64 and 16.
				switch (code) {
					case KEY_POUND: {
						keyMask = updateMask(keyMask, 1024, pressed);
						break;
					}
					case KEY_STAR: {
						keyMask = updateMask(keyMask, 256, pressed);
						break;
					}
					case KEY_NUM0: {
						keyMask = updateMask(keyMask, 512, pressed);
						break;
					}
					case KEY_NUM1: {
						keyMask = updateMask(keyMask, 1, pressed);
						keyMask = updateMask(keyMask, 16384, pressed);
						break;
					}
					case KEY_NUM2: {
						keyMask = updateMask(keyMask, 2, pressed);
						keyMask = updateMask(keyMask, 32768, pressed);
						break;
					}
					case KEY_NUM3: {
						keyMask = updateMask(keyMask, 4, pressed);
						keyMask = updateMask(keyMask, 65536, pressed);
						break;
					}
					case KEY_NUM4: {
						keyMask = updateMask(keyMask, 128, pressed);
						keyMask = updateMask(keyMask, 131072, pressed);
						break;
					}
					case KEY_NUM5: {
						keyMask = updateMask(keyMask, 2048, pressed);
						keyMask = updateMask(keyMask, 262144, pressed);
						break;
					}
					case KEY_NUM6: {
						keyMask = updateMask(keyMask, 8, pressed);
						keyMask = updateMask(keyMask, 524288, pressed);
						break;
					}
					case KEY_NUM7: {
						keyMask = updateMask(keyMask, 64, pressed);
						keyMask = updateMask(keyMask, 1048576, pressed);
						break;
					}
					case KEY_NUM8: {
						keyMask = updateMask(keyMask, 32, pressed);
						keyMask = updateMask(keyMask, 2097152, pressed);
						break;
					}
					case KEY_NUM9: {
						keyMask = updateMask(keyMask, 16, pressed);
						keyMask = updateMask(keyMask, 4194304, pressed);
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final void keyReleased(int code) {
		try {
			// Only clears bits, so the press-side exclusion between directions does not apply.
			handleKey(code, false);
		} catch (Exception e) {
		}
	}

	private void startLoading() {
		// The last entry is back, which returns to the main menu instead of loading.
		if (selectedIndex == menuItems.length - 1) {
			onListEnd();
			return;
		}
		showLoading = true;
		// Picks a hint from the pseudo-random value modulo the hint count.
		hintIndex = CMidlet.nextInt()
				% CMidlet.STR_MAS_HINT.length;
		// Menu off and state 8 switch drawScreen to drawLoading; the chosen row becomes the level
		// index.
		menuActive = false;
		screenState = 8;
		game.autoStart = false;
		GameEngine.selectedLevel = selectedIndex;
		if (GameCanvas.menuImage != null) {

			GameCanvas.menuImage = null;
			GameCanvas.cursorImage = null;
		}
		// Makes drawLoading show the loading text first.
		CMidlet.bLoadImage = true;
	}

	private static void resumeGame() {
		menuActive = true;
		inGame = false;
		// Outside the menu, later keys go to handleKey; startRequested is left for GameEngine.
		GameEngine.startRequested = true;
	}

	private void handleMenuKey(int code) {
		int action;

		if (!inGame) {
			return;
		}
		// Digits 5, 8 and 2 are mapped by code to fire, down and up, whatever their device game
		// action.
		if (code == KEY_NUM5) {

			action = FIRE;

			if (code == softKeyLeft || code == softKeyRight) {
				action = FIRE;
			}
		} else {
			action = getGameAction(code);
		}
		if (code == KEY_NUM8) {
			action = DOWN;
		}
		if (code == KEY_NUM2) {
			action = UP;
		}
		switch (action) {
			case UP: {
				// Adding the length first keeps the modulo non-negative: with 5 items, UP from 0
				// gives (0+5-1)%5 = 4.
				selectedIndex = (selectedIndex + menuItems.length - 1)
						% menuItems.length;
				repaintAndWait();
				return;
			}
			case DOWN: {
				selectedIndex = (selectedIndex + 1)
						% menuItems.length;
				repaintAndWait();
				return;
			}
			case FIRE: {
				if (screenState == 4) {
					showMainMenu();
					savedIndex = selectedIndex;
					selectedIndex = 0;
					repaintAndWait();
					return;
				}
				if (screenState == 7) {
					startLoading();
					return;
				}
				if (screenState == 8) {
					resumeGame();
					return;
				}
				if (screenState == 1) {
					// Identity compare works because in state 1 menuItems is CMidlet.MenuMain
					// itself; the sound rows are matched with equals since updateSoundLabel swaps
					// in other strings.
					if (menuItems[selectedIndex] == CMidlet.MenuMain[0]) {
						showGameSelect();
						return;
					} else if (menuItems[selectedIndex]
							.equals(CMidlet.STR_SOUND_ON)) {
						disableSound();
						updateSoundLabel();
						repaintAndWait();
						return;
					} else if (menuItems[selectedIndex]
							.equals(CMidlet.STR_SOUND_OFF)) {
						enableSound();
						updateSoundLabel();
						repaintAndWait();
						return;
					} else if (menuItems[selectedIndex] == CMidlet.MenuMain[2]) {
						screenState = 5;
						repaintAndWait();
					}
					if (menuItems[selectedIndex] == CMidlet.MenuMain[3]) {
						screenState = 3;
						needsRedraw = true;
						repaintAndWait();
					}
					if (menuItems[selectedIndex] == CMidlet.MenuMain[4]) {
						screenState = 4;
						needsRedraw = true;
						repaintAndWait();
					}
					if (menuItems[selectedIndex] == CMidlet.MenuMain[5]) {
						screenState = 9;
						needsRedraw = true;
						repaintAndWait();
					}
					// Stops music before destroying and ending the MIDlet.
					if (menuItems[selectedIndex] == CMidlet.MenuMain[6]) {
						CMidlet.StopMusic();
						CMidlet.Instance.destroyApp(false);
						CMidlet.Instance.notifyDestroyed();
						return;
					}
					return;

				} else {
					if (screenState == 9) {
						buyRequested = true;
					}

					if (screenState == 10) {
						showMainMenu();
						savedIndex = selectedIndex;
						selectedIndex = 0;
						repaintAndWait();
						return;
					}
				}
			}
		}

		// Key 0 leaves either buy screen for the main menu.
		if (screenState == 9 || screenState == 10) {
			if (code == KEY_NUM0) {
				showMainMenu();
				savedIndex = selectedIndex;
				selectedIndex = 0;
				repaintAndWait();
				return;
			}
		}
	}

	private void onListEnd() {
		if (screenState == 7) {
			showMainMenu();
			return;
		}
	}

	public final void showGameSelect() {
		lastActivityTime = System.currentTimeMillis();
		// The state is set before setMenuItems, which trims the list only in state 7.
		screenState = 7;
		setMenuItems(CMidlet.MenuMainSelGame);
	}

	public static void enableSound() {
		soundEnabled = true;
		CMidlet.ReplayMusic();
		// The sound flag is saved with the scores in the same record.
		saveScores();
	}

	public static void disableSound() {
		CMidlet.StopMusic();
		soundEnabled = false;
		saveScores();
	}

	private static void updateSoundLabel() {
		if (soundEnabled) {
			// Writes into menuItems, which in the main menu is CMidlet.MenuMain, so the new label
			// stays in that array.
			menuItems[selectedIndex] = CMidlet.STR_SOUND_ON;
		} else {
			menuItems[selectedIndex] = CMidlet.STR_SOUND_OFF;
		}
	}

	private static void drawControls(Graphics gr) {
		GameEngine.drawMenuBackground(gr);
		int y = 95;
		TextRenderer.drawWrapped(gr, "Управление:",
				220 / 22, y, 220, CMidlet.LEFTTOP, 101);
		y += 30;
		TextRenderer.drawWrapped(gr,
				"4, 6 - движение влево, вправо", 220 / 22,
				y, 220, CMidlet.LEFTTOP, 101);
		y += 30;
		TextRenderer.drawWrapped(gr,
				"8, 2 - движение вверх, вниз", 220 / 22,
				y, 220, CMidlet.LEFTTOP, 101);
		y += 30;
		TextRenderer.drawWrapped(gr,
				"зажимайте 5 для действия", 220 / 22,
				y, 220, CMidlet.LEFTTOP, 101);
	}

}
