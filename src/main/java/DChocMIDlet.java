import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of the game: owns the full-screen canvas, the game loop, the soft-key bar and the
 * framework screens, and hands frames, keys and application events to the game.
 */
public abstract class DChocMIDlet extends MIDlet {
    private static DChocMIDlet instance;
    public boolean quitRequested;

    public DChocMIDlet() {
        instance = this;
    }

    public static DChocMIDlet getInstance() {
        return instance;
    }

    public static void skipTimer() {
    }

    public void resetClock() {
    }

    public abstract void logicUpdate(int delta);

    public abstract void doDraw(Graphics g);

    public abstract void keyEventOccurred(int keyCode, int type);

    public abstract void pointerEventOccurred(int type, int x, int y);

    public abstract void appEventOccurred(int event);

    public abstract String[][] getHighscoreTables();

    public abstract String getFormattedScore(int scoreReason, int scoreCorrectFlag, int score);

    public abstract void drawLetterBox(Graphics g, int x, int y, int width);

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
