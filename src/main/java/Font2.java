import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font drawn in one colour, with an optional outline colour (-1 = none).
 * The outline is one pixel all round and is counted in the width and height, so text drawn
 * at a TOP|LEFT anchor stays inside the measured box.
 */
public class Font2 {
    private final Font font;
    private final int colour;
    private final int outline;
    /** Extra pixels the outline adds on each side: 1 with an outline, else 0. */
    private final int border;

    public Font2(Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
        border = outline != -1 ? 1 : 0;
    }

    public int stringWidth(String text) {
        return font.stringWidth(text) + (border << 1);
    }

    /** The height of one line of text, outline included. */
    public int getHeight() {
        return font.getHeight() + (border << 1);
    }

    /** The distance from one line to the next: the height plus one pixel of spacing. */
    public int getLineHeight() {
        return getHeight() + 1;
    }

    /** Draws text with the Graphics anchor rules (0 = TOP | LEFT). */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Moves the text inside the outline: right of a LEFT anchor, left of a RIGHT one, below a
        // TOP anchor and above a BOTTOM one.
        if ((anchor & Graphics.LEFT) != 0) {
            x += border;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= border;
        }
        if ((anchor & Graphics.TOP) != 0) {
            y += border;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= border;
        }
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(text, x + dx, y + dy, anchor);
                    }
                }
            }
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
