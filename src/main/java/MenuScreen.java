import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The highscore screen: a local table of the best scores, best first, kept with the records in
 * record "h" (a count, then one int per row). There is no server. submit answers 1 when the score
 * is a new best, 2 when it entered the table below the best, 3 when it did not enter it.
 */
public class MenuScreen {
    private static final int ROWS = 8;

    private int[] scores = new int[ROWS];
    private int count;
    private int table;
    private boolean closed;

    /**
     * Opens the screen for viewing; DCBolt passes 1 (its only mode) on entering state 4.
     */
    public void setMode(int mode) {
        closed = false;
    }

    /**
     * Picks the table shown, an index into getHighscoreTables(); there is one table (0).
     */
    public void setFocus(int focus) {
        table = focus;
    }

    /**
     * Reads the table from the records (called once while the game loads).
     */
    public void refresh() {
        count = 0;
        byte[] data = DataStore.loadData("h");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = Math.min(in.readByte(), ROWS);
            for (int i = 0; i < n; i++) {
                scores[i] = in.readInt();
                count++;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns 1 once the screen has been closed by its back soft key, 0 otherwise.
     */
    public int update(int delta) {
        if (closed) {
            closed = false;
            return 1;
        }
        return 0;
    }

    public void draw(Graphics g) {
        int width = DataStore.getScreenWidth();
        String[][] tables = DChocMIDlet.getInstance().getHighscoreTables();
        int y = DialogScreen.drawPanel(g, tables[table][0], DataStore.getText(218));
        int lineHeight = g.getFont().getHeight() + 2;
        if (count == 0) {
            g.drawString(DataStore.getText(216), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < count; i++) {
            g.drawString((i + 1) + ".", 14, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(DChocMIDlet.getInstance().getFormattedScore(0, 0, scores[i]), width - 14, y,
                    Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
    }

    /**
     * The back soft key (command 5, which DCBolt shows in state 4, or 13) closes the screen.
     */
    public void keyEvent(int keyCode, int type) {
        if (type == 3 && (keyCode == 5 || keyCode == 13)) {
            closed = true;
        }
    }

    public String getLabel() {
        return DataStore.getText(210);
    }

    /**
     * Enters scores[0] into the table and stores it; returns 1 for a new best, 2 when it entered
     * the table below the best, 3 when it is too low to enter.
     */
    public int submit(int table, int[] scores, Object extra) {
        int score = scores[0];
        int pos = count;
        while (pos > 0 && this.scores[pos - 1] < score) {
            pos--;
        }
        if (pos >= ROWS) {
            return 3;
        }
        for (int i = Math.min(count, ROWS - 1); i > pos; i--) {
            this.scores[i] = this.scores[i - 1];
        }
        this.scores[pos] = score;
        count = Math.min(count + 1, ROWS);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(this.scores[i]);
            }
        } catch (IOException e) {
        }
        DataStore.saveData("h", bytes.toByteArray(), 1);
        return pos == 0 ? 1 : 2;
    }
}
