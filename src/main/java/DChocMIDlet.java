import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of the game: owns the full-screen canvas, the game loop, the soft-key bar and the
 * framework screens, and hands frames, keys and application events to the game.
 */
public abstract class DChocMIDlet extends MIDlet {
    /** Time between two frames, in ms. */
    private static final int FRAME_TIME = 25;
    /** MicroEmulator's key codes of the left and right soft keys. */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    private static DChocMIDlet instance;
    public boolean quitRequested;

    /** Logic, drawing and key handling run one at a time under this lock. */
    private final Object lock = new Object();
    private GameCanvas canvas;
    /** The thread running the loop; the loop ends when this is no longer the running thread. */
    private Thread loopThread;
    private boolean started;
    private long lastTick;
    private boolean skipPending;
    /** Soft-key labels: white, outlined in black. */
    private static Font2 barText;

    public DChocMIDlet() {
        instance = this;
    }

    public static DChocMIDlet getInstance() {
        return instance;
    }

    /**
     * The next frame's delta starts when the current frame ends, so the time spent so far (and in
     * the rest of this frame, e.g. loading) is not counted.
     */
    public static void skipTimer() {
        instance.skipPending = true;
    }

    /**
     * Restarts the frame clock now.
     */
    public void resetClock() {
        lastTick = System.currentTimeMillis();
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
        synchronized (lock) {
            if (!started) {
                canvas = new GameCanvas();
                canvas.setFullScreenMode(true);
                try {
                    barText = new Font2(DataStore.barFont, 0xFFFFFF, 0);
                } catch (IOException e) {
                }
                DataStore.canvas = canvas;
                DataStore.menuScreen = new MenuScreen();
                DataStore.dialogScreen = new DialogScreen();
                started = true;
                appEventOccurred(2);
            } else {
                appEventOccurred(1);
            }
        }
        Display.getDisplay(this).setCurrent(canvas);
        resetClock();
        loopThread = new Thread(canvas);
        loopThread.start();
    }

    protected void pauseApp() {
        loopThread = null;
        DataStore.stopSound();
        synchronized (lock) {
            appEventOccurred(0);
        }
    }

    protected void destroyApp(boolean unconditional) {
        loopThread = null;
        DataStore.stopSound();
    }

    /**
     * Clears the soft-key bar and draws the labels of the shown soft-key commands at its corners.
     */
    private static void drawSoftKeys(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, height - DataStore.getBorderHeight(), width, DataStore.getBorderHeight());
        drawSoftKey(g, DataStore.shownCommands[0], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        drawSoftKey(g, DataStore.shownCommands[1], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static void drawSoftKey(Graphics g, int command, int x, int y, int anchor) {
        if (command < 0) {
            return;
        }
        Image icon = DataStore.entryIcons[command];
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
            x += (anchor & Graphics.LEFT) != 0 ? icon.getWidth() + 2 : -icon.getWidth() - 2;
        }
        if (DataStore.entryTexts[command] == -2) {
            return;
        }
        barText.drawString(g, DataStore.getText(DataStore.entryTexts[command]), x, y, anchor);
    }

    /**
     * The full-screen canvas: runs the game loop and passes keys and pointer events to the game.
     */
    private class GameCanvas extends Canvas implements Runnable {
        public void run() {
            Thread self = Thread.currentThread();
            while (loopThread == self && !quitRequested) {
                long now = System.currentTimeMillis();
                int delta = (int) (now - lastTick);
                lastTick = now;
                synchronized (lock) {
                    logicUpdate(delta);
                }
                repaint();
                serviceRepaints();
                if (skipPending) {
                    skipPending = false;
                    lastTick = System.currentTimeMillis();
                }
                long wait = FRAME_TIME - (System.currentTimeMillis() - now);
                try {
                    Thread.sleep(Math.max(1, wait));
                } catch (InterruptedException e) {
                }
            }
            if (quitRequested) {
                loopThread = null;
                DataStore.stopSound();
                notifyDestroyed();
            }
        }

        protected void paint(Graphics g) {
            int width = getWidth();
            int height = getHeight();
            synchronized (lock) {
                doDraw(g);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, width, height);
                drawSoftKeys(g, width, height);
            }
        }

        protected void hideNotify() {
            synchronized (lock) {
                appEventOccurred(0);
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (lock) {
                if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
                    int command = DataStore.shownCommands[keyCode == SOFT_LEFT ? 0 : 1];
                    if (command >= 0) {
                        keyEventOccurred(command, 3);
                    }
                    return;
                }
                DataStore.heldKey = keyCode;
                keyEventOccurred(keyCode, 0);
            }
        }

        protected void keyReleased(int keyCode) {
            if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
                return;
            }
            synchronized (lock) {
                keyEventOccurred(keyCode, 1);
            }
        }

        /**
         * Repeats only a key pressed since the last DataStore.resetKeys, so a key held across a
         * state change does not repeat into the new state.
         */
        protected void keyRepeated(int keyCode) {
            if (keyCode != DataStore.heldKey) {
                return;
            }
            synchronized (lock) {
                keyEventOccurred(keyCode, 2);
            }
        }

        protected void pointerPressed(int x, int y) {
            synchronized (lock) {
                pointerEventOccurred(0, x, y);
            }
        }

        protected void pointerReleased(int x, int y) {
            synchronized (lock) {
                pointerEventOccurred(1, x, y);
            }
        }

        protected void pointerDragged(int x, int y) {
            synchronized (lock) {
                pointerEventOccurred(2, x, y);
            }
        }
    }
}
