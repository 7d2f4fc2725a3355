import javax.microedition.lcdui.Graphics;

/**
 * The story scenes: the intro's three parts and the outro.
 */
public class DialogBox {
    public static boolean isDone() { return true; }
    public static void loadScene(int progress) { }
    public static void loadSequence(int progress) { }
    public static void reset() { }
    public static void loadFirstPart() { }
    public static void loadSecondPart() { }
    public static void loadThirdPart() { }
    public static boolean updateFirstLogo(int delta) { return true; }
    public static boolean updateSecondLogo(int delta) { return true; }
    public static boolean updateThirdLogo(int delta) { return true; }
    public static boolean updateOutro(int delta) { return true; }
    public static void finishLogos() { }
    public static void drawIntroPage(Graphics g, int x, int y) { }
    public static void drawFirstPage(Graphics g, int x, int y) { }
    public static void drawSecondPage(Graphics g, int x, int y) { }
    public static void drawThirdPage(Graphics g, int x, int y) { }
}
