import javax.microedition.lcdui.Graphics;

/**
 * The race engine: a side-view race of robots.
 */
public class Assets {
    public static int overlayWidth;
    public static void startGame(int s2, int s0, int s1, int s3, int length, int c7, int c8, int c9, int c13, int opponents, int c15, int mode, int level) { }
    public static int updateGame(int delta, int keys) { return 0; }
    public static int draw(Graphics g) { return 0; }
    public static int getDistance() { return 0; }
    public static int[] getRobotDistances() { return new int[0]; }
    public static int getElapsedTime() { return 0; }
    public static int getBoltCount() { return 0; }
    public static int getBananasLeft() { return 0; }
    public static int getBombsLeft() { return 0; }
    public static int getRemainingEnergy() { return 0; }
    public static int getBonusPoints() { return 0; }
    public static int getEnergyUnits() { return 0; }
    public static int getGearCount() { return 0; }
    public static int getRingCount() { return 0; }
    public static int getGoal1Progress() { return 0; }
    public static int getTimeScore() { return 0; }
    public static int getGoal2Progress() { return 0; }
    public static int getCoinCount() { return 0; }
    public static int getStarCount() { return 0; }
    public static int getGoal4Progress() { return 0; }
    public static int getRoundStatus() { return 0; }
    public static int getHudValue() { return 0; }
    public static boolean isReady() { return true; }
    public static boolean isLoaded() { return true; }
    public static void load(int progress) { }
    public static void loadResources(int progress) { }
    public static void loadTrack(int progress) { }
    public static void loadObjects(int progress) { }
    public static void setView(int a, int b, int c, int d) { }
    public static void loadGhost(byte[] data) { }
    public static byte[] getGhostData() { return null; }
    public static void setParameter(int value) { }
    public static int getPlayCount() { return 0; }
    public static int sine(int angle) { return 0; }
    public static int cosine(int angle) { return 0; }
    public static int screenX(int x) { return x; }
    public static int screenY(int y) { return y; }
    public static int oscillate(int t) { return 0; }
}
