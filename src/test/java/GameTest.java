/*
 * Holds the game's static state in shared view: the test thread drives keys through the canvas's
 * own handlers while the MIDlet's game thread ticks, so checks that depend on ticks poll with
 * waitFor instead of asserting at once. Round tests call play and then write GameEngine's fields
 * directly (a spot under the player, a cop on him, anger at its top) to force each case within a
 * few ticks. Every test leaves through a soft key or a menu page, which restores the main menu
 * that the next one expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Plays the jobs on the MIDlet as MicroEmulator starts it, pressing keys as the phone does. The
 * methods run in name order on one MIDlet, each from the main menu; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		// Memory record stores start empty on each run; the system class loader makes the MIDlet's
		// static fields the same ones this class reads; the 240-pixel-wide screen matches the
		// /240/ pack read in b1a.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "CMidlet" });
		// Menu page 1 showing MenuMain means the splash has ended.
		waitFor("main menu", () -> GameCanvas.screenState == 1 && GameCanvas.menuItems == CMidlet.MenuMain);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		// Ten seconds per wait; the condition is tested before the clock, so one already true
		// returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void press(int... codes) throws InterruptedException {
		for (int code : codes) {
			CMidlet.Menu.keyPressed(code);
			CMidlet.Menu.keyReleased(code);
			// Gives the game thread time to act on the key before the next one.
			Thread.sleep(30);
		}
	}

	/**
	 * Moves down with 8 until the cursor sits on item, then selects with 5; the menu wraps, so any
	 * item of the shown list is reached.
	 */
	static void choose(int item) throws InterruptedException {
		while (GameCanvas.selectedIndex != item) {
			press('8');
		}
		press('5');
	}

	/** Holds a key until the condition holds, as a player does. */
	static void hold(int code, String what, Condition condition) throws InterruptedException {
		// The key stays down across ticks, so a round that reads held keys acts on it until the
		// condition holds.
		CMidlet.Menu.keyPressed(code);
		waitFor(what, condition);
		CMidlet.Menu.keyReleased(code);
	}

	static Object music() throws Exception {
		// The player field is private; tests read it to see whether music is on.
		Field field = CMidlet.class.getDeclaredField("musicPlayer");
		field.setAccessible(true);
		return field.get(null);
	}

	/** Starts a round in "Хрущебы" as the player does, with the cops sent far away. */
	static void play() throws Exception {
		// Играть, then the first district, then 5 on the loaded page starts the round.
		choose(0);
		choose(0);
		waitFor("the page that asks for 5", () -> !CMidlet.bLoadImage);
		press('5');
		waitFor("the round", () -> GameEngine.running && GameEngine.state != null && GameEngine.state.active);
		for (int i = 0; i < GameEngine.copX.length; i++) {
			// All cops go to the centre of the top-left tile, (20,20); from the start (260,380)
			// the squared distance is 240²+360² = 187200, far above CATCH, 196.
			GameEngine.copX[i] = 20;
			GameEngine.copY[i] = 20;
		}
	}

	static void holdFiveOnASpot(String what, Condition condition) throws InterruptedException {
		// Squared distance 0 is under TILE·TILE/4 = 400, so every tick with 5 held counts towards
		// the 20-tick grab.
		GameEngine.spotX[0] = GameEngine.playerX;
		GameEngine.spotY[0] = GameEngine.playerY;
		hold('5', what, condition);
	}

	static void copOnThePlayer() {
		// On the next tick the cop steps 2 pixels first, and 2² = 4 is still under CATCH, so he
		// catches.
		GameEngine.copX[0] = GameEngine.playerX;
		GameEngine.copY[0] = GameEngine.playerY;
	}

	@Test
	public void a1_startShowsTheMenuAfterTheSplash() {
		assertEquals("Играть", GameCanvas.menuItems[0]);
		// inGame is true while the menus are up; ticks run only when it is false.
		assertTrue(GameCanvas.inGame);
		assertNull(GameCanvas.splashImage);
		assertNotNull(GameCanvas.menuImage);
	}

	@Test
	public void a2_menuMovesWithWrap() throws Exception {
		// Seven items, 0 to 6: up from 0 wraps to 6, down from 6 wraps to 0.
		press('2');
		assertEquals(6, GameCanvas.selectedIndex);
		press('8', '8');
		assertEquals(1, GameCanvas.selectedIndex);
		press(CMidlet.Menu.getKeyCode(Canvas.UP), CMidlet.Menu.getKeyCode(Canvas.UP));
		assertEquals(6, GameCanvas.selectedIndex);
		press(CMidlet.Menu.getKeyCode(Canvas.DOWN));
		assertEquals(0, GameCanvas.selectedIndex);
	}

	@Test
	public void a3_soundTogglesAndIsSaved() throws Exception {
		choose(1);
		assertEquals("Звук выключен", GameCanvas.menuItems[1]);
		assertNull(music());
		assertFalse(savedSound());
		press('5');
		assertEquals("Звук включен", GameCanvas.menuItems[1]);
		assertNotNull(music());
		assertTrue(savedSound());
	}

	static boolean savedSound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Set", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The sound flag is the boolean after five ints in record 1 of "Set".
		in.skipBytes(5 * 4);
		return in.readBoolean();
	}

	@Test
	public void a4_helpAndRecordsGoBackOnAnyKey() throws Exception {
		choose(2);
		assertEquals(5, GameCanvas.screenState);
		press('1');
		assertEquals(1, GameCanvas.screenState);
		choose(3);
		assertEquals(3, GameCanvas.screenState);
		// The preset records run from 4999 at the top to 999 at the bottom.
		assertEquals(4999, GameCanvas.highScores[0]);
		assertEquals(999, GameCanvas.highScores[4]);
		press('#');
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void a5_aboutGoesBackOnSelect() throws Exception {
		choose(4);
		assertEquals(4, GameCanvas.screenState);
		press('5');
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void a6_buyIsRefusedAndTellsHowToOrderByHand() throws Exception {
		choose(5);
		assertEquals(9, GameCanvas.screenState);
		// The test sms: connection fails its send, so the engine shows page 10 and the connection
		// is still opened and closed once each.
		press('5');
		waitFor("page 10", () -> GameCanvas.screenState == 10);
		assertEquals(1, org.microemu.cldc.sms.Connection.opened);
		assertEquals(1, org.microemu.cldc.sms.Connection.closed);
		assertEquals("кодом 32658923", CMidlet.Buy1[3]);
		assertEquals("на номер 5080", CMidlet.Buy1[4]);
		press('0');
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void b1_playLoadsTheDistrictAndStartsTheRound() throws Exception {
		choose(0);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(2, GameCanvas.menuItems.length);
		choose(0);
		assertEquals(8, GameCanvas.screenState);
		waitFor("the page that asks for 5", () -> !CMidlet.bLoadImage);
		// Loading is done when the bar is full and bLoadImage is cleared.
		assertEquals(GameEngine.loadTotal, GameEngine.loadProgress);
		assertTrue(GameEngine.loadTotal > 0);
		assertNotNull(GameEngine.images[GameEngine.loadTotal]);
		press('5');
		waitFor("the round", () -> GameEngine.active && GameEngine.running);
		int x = GameEngine.playerX;
		hold('4', "a step", () -> GameEngine.playerX < x);
		// A soft key during play ends the round, and ExitToMenu clears running.
		hold(GameCanvas.softKeyLeft, "the menu", () -> GameCanvas.inGame && GameCanvas.screenState == 1);
		assertFalse(GameEngine.running);
	}

	/** A jar's stream may give a block in pieces; each block is still read whole and in turn. */
	@Test
	public void b1a_aPackReadInPiecesGivesEveryImage() throws Exception {
		DataInputStream in = new DataInputStream(new FilterInputStream(GameTest.class.getResourceAsStream("/240/d0")) {
			// Hands out at most 7 bytes per read, as a jar stream may.
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		});
		int[] sizes = new int[in.readInt()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = in.readInt();
		}
		Method readImage = CMidlet.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
		readImage.setAccessible(true);
		for (int size : sizes) {
			assertNotNull(readImage.invoke(null, in, size));
		}
	}

	@Test
	public void b2_aGrabAddsMoneyAndAnger() throws Exception {
		play();
		holdFiveOnASpot("a grab", () -> GameEngine.state.values[0] > 0);
		// A grab adds 200 plus a random share below 800 and raises anger from 0 to 25; the spot
		// moves elsewhere.
		assertTrue(GameEngine.state.values[0] >= 200);
		assertEquals(25, GameEngine.state.energy);
		assertTrue(GameEngine.spotX[0] != GameEngine.playerX || GameEngine.spotY[0] != GameEngine.playerY);
		hold(GameCanvas.softKeyRight, "the menu", () -> GameCanvas.inGame);
	}

	@Test
	public void b3_aCatchCostsALifeAndCalmsTheCops() throws Exception {
		play();
		// Anger is raised first to show that a catch resets it to 0.
		GameEngine.state.energy = 50;
		copOnThePlayer();
		waitFor("a catch", () -> GameEngine.state.lives == 2);
		assertEquals(0, GameEngine.state.energy);
		// With lives left the mode stays 0 and the player is back at START_X.
		assertEquals(GameEngine.START_X, GameEngine.playerX);
		assertEquals(0, GameEngine.mode);
		hold(GameCanvas.softKeyLeft, "the menu", () -> GameCanvas.inGame);
	}

	@Test
	public void b4_topAngerBringsTheHelicopter() throws Exception {
		play();
		// At top anger the helicopter starts at the far edge and moves 3 pixels a tick along its
		// longer axis, so the distance shrinks.
		GameEngine.state.energy = GameState.maxLevel;
		waitFor("the helicopter", () -> GameEngine.heliOut);
		int far = CMidlet.len(GameEngine.heliX - GameEngine.playerX, GameEngine.heliY - GameEngine.playerY);
		waitFor("the helicopter nearer", () -> CMidlet.len(GameEngine.heliX - GameEngine.playerX,
				GameEngine.heliY - GameEngine.playerY) < far);
		hold(GameCanvas.softKeyLeft, "the menu", () -> GameCanvas.inGame);
	}

	@Test
	public void b5_theRequiredSumEndsTheDistrict() throws Exception {
		play();
		// 4999 plus one grab of at least 200 reaches REQUIRED, 5000, which sets mode 20; that sum
		// also beats the top record, 4999.
		GameEngine.state.values[0] = GameEngine.REQUIRED - 1;
		holdFiveOnASpot("mode 20", () -> GameEngine.mode == 20);
		int money = GameEngine.state.values[0];
		press(GameCanvas.softKeyLeft);
		assertTrue(GameCanvas.inGame);
		assertEquals(1, GameCanvas.screenState);
		assertEquals(money, GameCanvas.highScores[0]);
		assertEquals(1, GameEngine.unlockedLevels);
	}

	@Test
	public void b6_theLastLifeEndsTheGame() throws Exception {
		play();
		GameEngine.state.lives = 1;
		GameEngine.state.values[0] = 3500;
		copOnThePlayer();
		// The last life sets mode 11, the game-over page, with inGame false; 5 or three seconds
		// ends it.
		waitFor("game over", () -> GameEngine.mode == 11);
		assertFalse(GameCanvas.inGame);
		hold('5', "the menu", () -> GameCanvas.inGame && GameCanvas.screenState == 1);
		// 3500 lands at index 3 among the preset records.
		assertEquals(3500, GameCanvas.highScores[3]);
	}

	@Test
	public void c1_pauseDropsBackToTheMenu() throws Exception {
		play();
		CMidlet.Instance.pauseApp();
		assertTrue(GameCanvas.inGame);
		assertEquals(1, GameCanvas.screenState);
		assertNull(music());
		int x = GameEngine.playerX;
		// Six ticks' worth of holding 4 leave the player still, since no round ticks behind the
		// menu.
		CMidlet.Menu.keyPressed('4');
		Thread.sleep(300);
		CMidlet.Menu.keyReleased('4');
		assertEquals(x, GameEngine.playerX);
		CMidlet.Instance.startApp();
		assertNotNull(music());
	}

	@Test
	public void z9_exitEndsTheMidlet() throws Exception {
		assertSame(CMidlet.Instance, MIDletBridge.getCurrentMIDlet());
		choose(6);
		// Exiting stops the music and ends this MIDlet.
		assertNull(music());
		assertNotSame(CMidlet.Instance, MIDletBridge.getCurrentMIDlet());
	}
}
