import javax.microedition.lcdui.Graphics;

/**
 * The highscore screen: a local table kept with the records.
 */
public class MenuScreen {
    public void setMode(int mode) { }
    public void setFocus(int focus) { }
    public void refresh() { }
    public int update(int delta) { return 0; }
    public void draw(Graphics g) { }
    public void keyEvent(int keyCode, int type) { }
    public String getLabel() { return ""; }
    public int submit(int table, int[] scores, Object extra) { return 0; }
}
