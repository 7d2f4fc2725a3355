import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite over animation data: one short[] per animation.
 */
public class Sprite {
    public Sprite(short[][] animations, boolean flag) { }
    public static short[][] loadData(int id) { return null; }
    public static short[][] loadData(int[] ids) { return null; }
    public static short[] loadAnimationData(int id) { return null; }
    public static Image createImage(int id, int a, int b) { return null; }
    public static void initLoader() throws IOException { }
    public void draw(Graphics g, int x, int y) { }
    public void advance(int delta) { }
    public void setAnimation(int anim, int loops, boolean hold) { }
    public void setFrame(int frame) { }
    public int getFrameCount() { return 0; }
    public boolean isComplete() { return false; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getHalfWidth() { return 0; }
    public int getRadius() { return 0; }
    public short[] getBounds() { return null; }
    public int getAnchorY() { return 0; }
    public int getX() { return 0; }
    public short[] getData() { return null; }
    public int getDataOffset() { return 0; }
    public void release() { }
}
