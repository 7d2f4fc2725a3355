import javax.microedition.lcdui.Graphics;

/**
 * The trial and upsell screen.
 */
public class DialogScreen {
    public int getState() { return 4; }
    public boolean showPage(int page) { return false; }
    public void show() { }
    public int update(int delta) { return 0; }
    public void draw(Graphics g) { }
    public void keyEvent(int keyCode, int type) { }
    public String getLabel() { return ""; }
}
