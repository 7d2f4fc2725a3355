import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list menu: title, items (text, images, sprite, range), focus, scrolling and soft keys.
 */
public class Menu {
    public static int keyTimer;
    public static int scrollOffset;
    public int selectedIndex;
    public int height;
    public int itemHeight;

    public static void setFonts(Font2 item, Font2 focus, Font2 title) { }
    public static void setSprites(Sprite controls, Sprite cursor) { }
    public static String nextValue() { return "0"; }
    public static String[] wrapText(String text, Font2 font, int width) { return new String[]{text}; }
    public void setup(int style, int maxItems, int buttons) { }
    public void reset() { }
    public void setTitle(String title, Image icon, int style) { }
    public void setSoftKey(int command, int side) { }
    public void setItem(int index, int style, String text, Image[] images, int action) { }
    public void setSpriteItem(int index, int style, String text, Sprite sprite, int action) { }
    public void setRangeItem(int index, String text, Sprite sprite, int min, int max, int action) { }
    public void setItemValue(int index, int value) { }
    public int getValue(int index) { return 0; }
    public void select(int index) { }
    public void setSize(int width, int height) { }
    public void layout() { }
    public void layout(int width, int height) { }
    public int[] update(int delta) { return null; }
    public void keyEvent(int keyCode, int type) { }
    public void draw(Graphics g, int x, int y) { }
}
