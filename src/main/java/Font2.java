import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font drawn in one colour, with an optional outline colour (-1 = none).
 */
public class Font2 {
    public Font2(Font font, int colour, int outline) throws IOException { }
    public int stringWidth(String text) { return 0; }
    public int getLineHeight() { return 0; }
    public int getHeight() { return 0; }
    public void drawString(Graphics g, String text, int x, int y, int anchor) { }
}
