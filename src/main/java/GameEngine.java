import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game thread. It runs the splash and the main menu (GameCanvas.runLoop), then loops: it
 * sends the order SMS, loads the chosen district and plays the round, whose state is in GameState.
 * The district is a grid of 40-pixel tiles: every third column and row is a street, the rest are
 * houses.
 */
public final class GameEngine extends Thread {

	/**
	 * Round modes: 0 play, 11 caught with no lives left, 20 district done.
	 */
	public static int mode;
	/**
	 * active: a round is drawn while the menus are down. running: the round goes on; ExitToMenu
	 * clears it.
	 */
	public static boolean active;
	public static boolean running;
	public static boolean startRequested;
	public static int selectedLevel;
	public static int unlockedLevels = 1;
	/**
	 * The loading bar: loadProgress runs from 0 to loadTotal as the images arrive.
	 */
	public static int loadTotal;
	public static int loadProgress;

	public int savedMode;
	public boolean autoStart;

	static final int TICK = 50;
	static final int TILE = 40;
	static final int COLS = 13;
	static final int ROWS = 16;
	static final int START_X = 6 * TILE + TILE / 2;
	static final int START_Y = 9 * TILE + TILE / 2;
	static final int REQUIRED = 5000;
	/**
	 * Half the size of a walker, and the squared distance at which a cop or the helicopter catches.
	 */
	static final int HALF = 7;
	static final int CATCH = 14 * 14;
	/**
	 * Ticks that 5 must be held at a money spot, about a second.
	 */
	static final int GRAB_TICKS = 20;
	static final int[] DX = { 0, 1, 0, -1 };
	static final int[] DY = { -1, 0, 1, 0 };

	/**
	 * The district's images, in the order of its pack: street, house, player, cop, helicopter,
	 * money.
	 */
	static Image[] images = new Image[6];
	static GameState state;
	static int playerX;
	static int playerY;
	static int[] copX = new int[4];
	static int[] copY = new int[4];
	static int[] copDir = new int[4];
	static int[] spotX = new int[3];
	static int[] spotY = new int[3];
	static boolean heliOut;
	static int heliX;
	static int heliY;
	static int viewX;
	static int viewY;

	public void run() {
		CMidlet.Menu.runLoop();
		while (true) {
			if (GameCanvas.buyRequested) {
				GameCanvas.buyRequested = false;
				SmsSender sms = new SmsSender(CMidlet.PHONE, CMidlet.NUMBER);
				sms.send();
				if (sms.sent) {
					CMidlet.Menu.showMainMenu();
				} else {
					GameCanvas.screenState = 10;
				}
				CMidlet.Menu.repaintAndWait();
			}
			if (GameCanvas.screenState == 8 && !GameCanvas.menuActive && CMidlet.bLoadImage) {
				CMidlet.loadImageRes(images, 0, null, CMidlet.StrImageFolder + "d" + selectedLevel, true);
				CMidlet.bLoadImage = false;
				CMidlet.Menu.repaintAndWait();
				if (autoStart) {
					startRequested = true;
				}
			}
			if (startRequested) {
				startRequested = false;
				startRound(selectedLevel);
			}
			// No round goes on behind the menus; they are repainted so that the label blinks and
			// the cursor bobs.
			if (running && !GameCanvas.inGame) {
				tick();
				CMidlet.Menu.repaintAndWait();
			} else if (GameCanvas.inGame && GameCanvas.menuActive) {
				CMidlet.Menu.repaintAndWait();
			}
			try {
				sleep(TICK);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * No round: the menus take over.
	 */
	public void reset() {
		active = false;
		running = false;
		mode = 0;
		startRequested = false;
	}

	static void startRound(int level) {
		state = new GameState();
		state.level = level;
		state.lives = 3;
		state.speed = 4;
		state.values[1] = REQUIRED;
		state.labels[0] = "Деньги: ";
		state.labels[1] = "Жизни: ";
		state.labels[2] = "Злость: ";
		state.startTime = System.currentTimeMillis();
		state.active = true;
		for (int i = 0; i < spotX.length; i++) {
			placeSpot(i);
		}
		placeWalkers();
		mode = 0;
		GameCanvas.keyMask = 0;
		GameCanvas.menuActive = true;
		GameCanvas.inGame = false;
		GameCanvas.needsRedraw = true;
		active = true;
		running = true;
	}

	/**
	 * The player back at his starting point, the cops at the corners of the district.
	 */
	static void placeWalkers() {
		playerX = START_X;
		playerY = START_Y;
		for (int i = 0; i < copX.length; i++) {
			copX[i] = (i % 2) * (COLS - 1) * TILE + TILE / 2;
			copY[i] = (i / 2) * (ROWS - 1) * TILE + TILE / 2;
		}
		heliOut = false;
	}

	/**
	 * A money spot in the middle of a tile of a street that runs across the district.
	 */
	static void placeSpot(int i) {
		spotX[i] = CMidlet.nextInt() % COLS * TILE + TILE / 2;
		spotY[i] = CMidlet.nextInt() % (ROWS / 3 + 1) * 3 * TILE + TILE / 2;
	}

	static boolean isHouse(int x, int y) {
		if (x < 0 || y < 0 || x >= COLS * TILE || y >= ROWS * TILE) {
			return true;
		}
		return x / TILE % 3 != 0 && y / TILE % 3 != 0;
	}

	/**
	 * Whether a walker fits at x,y: none of its corners stands in a house.
	 */
	static boolean isFree(int x, int y) {
		return !isHouse(x - HALF, y - HALF) && !isHouse(x + HALF, y - HALF)
				&& !isHouse(x - HALF, y + HALF) && !isHouse(x + HALF, y + HALF);
	}

	static void tick() {
		int keys = GameCanvas.keyMask;
		if (mode == 20) {
			return;
		}
		if (mode == 11) {
			if ((keys & 2048) != 0 || System.currentTimeMillis() - state.startTime > 3000) {
				endRound();
			}
			return;
		}
		if ((keys & (4096 | 8192)) != 0) {
			endRound();
			return;
		}
		int dx = 0;
		int dy = 0;
		if ((keys & 2) != 0) {
			dy = -state.speed;
		} else if ((keys & 32) != 0) {
			dy = state.speed;
		} else if ((keys & 128) != 0) {
			dx = -state.speed;
		} else if ((keys & 8) != 0) {
			dx = state.speed;
		}
		if (isFree(playerX + dx, playerY + dy)) {
			playerX += dx;
			playerY += dy;
		}
		int spot = -1;
		for (int i = 0; i < spotX.length; i++) {
			if (CMidlet.len(spotX[i] - playerX, spotY[i] - playerY) < TILE * TILE / 4) {
				spot = i;
			}
		}
		if (spot >= 0 && (keys & 2048) != 0) {
			if (++state.timer >= GRAB_TICKS) {
				state.timer = 0;
				state.values[0] += 200 + CMidlet.nextInt() % 800;
				state.energy = Math.min(state.energy + 25, GameState.maxLevel);
				placeSpot(spot);
				CMidlet.PlaySound(0);
			}
		} else {
			state.timer = 0;
		}
		if (state.values[0] >= state.values[1]) {
			mode = 20;
			CMidlet.PlaySound(4);
			return;
		}
		if (!heliOut && state.energy >= GameState.maxLevel) {
			heliOut = true;
			heliX = playerX < COLS * TILE / 2 ? COLS * TILE : 0;
			heliY = 0;
			CMidlet.PlaySound(3);
		}
		for (int i = 0; i < copX.length; i++) {
			moveCop(i);
			if (CMidlet.len(copX[i] - playerX, copY[i] - playerY) < CATCH) {
				caught();
				return;
			}
		}
		if (heliOut) {
			// Straight at the player, over the houses.
			dx = playerX - heliX;
			dy = playerY - heliY;
			int d = Math.max(CMidlet.abs(dx), CMidlet.abs(dy));
			if (d > 0) {
				heliX += 3 * dx / d;
				heliY += 3 * dy / d;
			}
			if (CMidlet.len(heliX - playerX, heliY - playerY) < CATCH) {
				caught();
			}
		}
	}

	/**
	 * The angrier the cops, the more often each step goes after the player, the longer way
	 * first; otherwise a cop keeps his way, and turns at random where it is blocked.
	 */
	static void moveCop(int i) {
		int dx = playerX - copX[i];
		int dy = playerY - copY[i];
		int dir = copDir[i];
		if (CMidlet.nextInt() % GameState.maxLevel < state.energy + 30) {
			int first = dx > 0 ? 1 : 3;
			int second = dy > 0 ? 2 : 0;
			if (CMidlet.abs(dy) > CMidlet.abs(dx)) {
				second = first;
				first = dy > 0 ? 2 : 0;
			}
			if (canStep(i, first)) {
				dir = first;
			} else if (canStep(i, second)) {
				dir = second;
			}
		}
		if (!canStep(i, dir)) {
			dir = CMidlet.nextInt() % 4;
		}
		copDir[i] = dir;
		if (canStep(i, dir)) {
			copX[i] += DX[dir] * 2;
			copY[i] += DY[dir] * 2;
		}
	}

	static boolean canStep(int i, int dir) {
		return isFree(copX[i] + DX[dir] * 2, copY[i] + DY[dir] * 2);
	}

	/**
	 * A catch costs a life and calms the cops; the last one ends the round.
	 */
	static void caught() {
		state.lives--;
		state.energy = 0;
		GameCanvas.keyMask = 0;
		CMidlet.PlaySound(state.lives > 0 ? 1 : 2);
		placeWalkers();
		if (state.lives <= 0) {
			mode = 11;
			state.startTime = System.currentTimeMillis();
		}
	}

	/**
	 * The money goes into the records, and the menu comes back.
	 */
	static void endRound() {
		GameCanvas.addScore(state.values[0]);
		CMidlet.Instance.ExitToMenu();
	}

	/**
	 * Opens the next district, capped so that the list still ends with "Назад".
	 */
	public void advanceLevel() {
		unlockedLevels = Math.min(Math.max(unlockedLevels, state.level + 2), CMidlet.MenuMainSelGame.length - 1);
		GameCanvas.saveScores();
		endRound();
	}

	public void draw(Graphics g) {
		viewX = Math.max(0, Math.min(playerX - CMidlet.SCREEN_W / 2, COLS * TILE - CMidlet.SCREEN_W));
		viewY = Math.max(0, Math.min(playerY - CMidlet.SCREEN_H / 2, ROWS * TILE - CMidlet.SCREEN_H));
		for (int row = viewY / TILE; row * TILE < viewY + CMidlet.SCREEN_H; row++) {
			for (int col = viewX / TILE; col * TILE < viewX + CMidlet.SCREEN_W; col++) {
				drawImage(g, images[isHouse(col * TILE, row * TILE) ? 1 : 0], col * TILE - viewX,
						row * TILE - viewY, CMidlet.LEFTTOP);
			}
		}
		for (int i = 0; i < spotX.length; i++) {
			drawSprite(g, images[5], spotX[i] - viewX, spotY[i] - viewY, CMidlet.HCENTERVCENTER);
		}
		drawSprite(g, images[2], playerX - viewX, playerY - viewY, CMidlet.HCENTERVCENTER);
		long now = System.currentTimeMillis();
		for (int i = 0; i < copX.length; i++) {
			int x = copX[i] - viewX;
			int y = copY[i] - viewY;
			drawSprite(g, images[3], x, y, CMidlet.HCENTERVCENTER);
			// Radar: a cop out of view is a dot at the edge, blinking faster the nearer he is.
			int period = 100 + CMidlet.len(copX[i] - playerX, copY[i] - playerY) / 400;
			if ((x < 0 || y < 0 || x >= CMidlet.SCREEN_W || y >= CMidlet.SCREEN_H) && now / period % 2 == 0) {
				g.setColor(0xFF0000);
				g.fillRect(Math.max(0, Math.min(x, CMidlet.SCREEN_W - 6)), Math.max(0, Math.min(y, CMidlet.SCREEN_H - 6)), 6, 6);
			}
		}
		if (heliOut) {
			drawSprite(g, images[4], heliX - viewX, heliY - viewY, CMidlet.HCENTERVCENTER);
		}
		g.setColor(0);
		g.fillRect(0, 0, CMidlet.SCREEN_W, 18);
		TextRenderer.draw(g, state.labels[0] + state.values[0] + "/" + state.values[1] + "  "
				+ state.labels[1] + state.lives + "  " + state.labels[2] + state.energy, 4, 2, 232,
				CMidlet.LEFTTOP, 101);
		if (mode == 20) {
			TextRenderer.draw(g, "Район пройден! Нажмите софт-клавишу", CMidlet.SCREEN_W / 2,
					CMidlet.SCREEN_H / 2, 200, CMidlet.HCENTERVCENTER, 101);
		}
	}

	/**
	 * The game-over page.
	 */
	public static void drawOverlay(Graphics g) {
		g.setColor(0);
		GameCanvas.clearScreen(g);
		TextRenderer.draw(g, "Вас поймали! Игра окончена", CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 2 - 20,
				200, CMidlet.HCENTERVCENTER, 101);
		TextRenderer.draw(g, state.labels[0] + state.values[0], CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 2 + 20,
				200, CMidlet.HCENTERVCENTER, 101);
	}

	public static void drawMenuBackground(Graphics g) {
		g.setColor(0);
		GameCanvas.clearScreen(g);
		drawImage(g, GameCanvas.menuImage, CMidlet.SCREEN_W / 2, CMidlet.SCREEN_H / 2, CMidlet.HCENTERVCENTER);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	public static void drawSprite(Graphics g, Image image, int x, int y, int anchor) {
		drawImage(g, image, x, y, anchor);
	}
}
