import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The trial and upsell screen. Whether the game is paid comes from the billing stand-in
 * (stubs/Billing.java), which answers unpaid, so getState() is 4 (free trial); 1 would be paid.
 * Page 2 is the trial notice shown at start-up, page 4 the upsell page of the main menu; nothing
 * can be bought here, so the upsell page only says the full version is not in this build.
 */
public class DialogScreen {
    private int page = 4;
    private boolean closed;
    private boolean keysShown;
    private Font2 font;

    public DialogScreen() {
        try {
            font = new Font2(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
        } catch (IOException e) {
        }
    }

    /**
     * 4 = free trial, 1 = paid.
     */
    public int getState() {
        return Billing.isPaid() ? 1 : 4;
    }

    /**
     * Picks the page show() opens: 2 the trial notice, 4 the upsell page. Returns whether the page
     * is to be shown: the trial notice only while unpaid.
     */
    public boolean showPage(int page) {
        if (page == 2 && Billing.isPaid()) {
            return false;
        }
        this.page = page;
        return true;
    }

    public void show() {
        closed = false;
        keysShown = false;
    }

    /**
     * Returns 0 while open, then getState() once closed (4 unpaid, 1 paid).
     */
    public int update(int delta) {
        // Entering the state clears the soft keys after show(), so the page's key is shown here:
        // OK on the trial notice, back on the upsell page.
        if (!keysShown) {
            DataStore.setDelay(page == 2 ? 1 : 13, 0);
            keysShown = true;
        }
        if (closed) {
            return getState();
        }
        return 0;
    }

    public void draw(Graphics g) {
        int y = drawPanel(g, DataStore.getText(page == 2 ? 212 : 214), DataStore.getText(page == 2 ? 217 : 218));
        String[] lines = Menu.wrapText(DataStore.getText(page == 2 ? 213 : 215), font, DataStore.getScreenWidth() - 28);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], 14, y, Graphics.TOP | Graphics.LEFT);
            y += font.getLineHeight() + 1;
        }
    }

    /**
     * The OK or back soft key, or FIRE, closes the page.
     */
    public void keyEvent(int keyCode, int type) {
        if ((type == 3 && (keyCode == 1 || keyCode == 13)) || (type == 0 && DataStore.toKeyChar(keyCode) == '5')) {
            closed = true;
        }
    }

    /**
     * The main-menu item that opens the upsell page; "" (no item) once paid.
     */
    public String getLabel() {
        return Billing.isPaid() ? "" : DataStore.getText(211);
    }

    /**
     * Draws the plain panel the framework screens share: a frame, the title and the hint line at
     * the bottom. Returns the y where the panel's text starts.
     */
    static int drawPanel(Graphics g, String title, String hint) {
        int width = DataStore.getScreenWidth();
        int height = DataStore.getScreenHeight() - DataStore.getBorderHeight();
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setColor(0x000040);
        g.fillRect(4, 4, width - 8, height - 8);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 4, width - 9, height - 9);
        g.setFont(titleFont);
        g.drawString(title, width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(hint, width >> 1, height - 8, Graphics.BOTTOM | Graphics.HCENTER);
        return 18 + titleFont.getHeight();
    }
}
