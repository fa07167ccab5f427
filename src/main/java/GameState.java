/**
 * Holds game data as plain fields with no methods: static totals shared by all instances, plus
 * per-instance level, lives, timing and flags.
 */
public final class GameState {

	public static int totalCoins;
	public static int highScore;
	/**
	 * Starts at 100 but is not final, so any code can change it at run time.
	 */
	public static int maxLevel = 100;
	
	public int level;
	public int lives;
	public int[] values = new int[4];
	public String[] labels = new String[4];
	public long startTime;
	public boolean paused;
	public int timer;
	public int speed;
	public int energy;
	public boolean active;
}
