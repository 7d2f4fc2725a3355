import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver: starts DCBolt in MicroEmulator headless (once per test JVM) and plays it with
 * the phone's keys, the way a player does.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the MIDlet, unpaid unless {@link #setPaid} was called before. */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DCBolt"});
            long end = System.currentTimeMillis() + 20000;
            while (DChocMIDlet.getInstance() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** Sets the billing stand-in to paid: test code only. */
    public static void setPaid(boolean paid) throws Exception {
        set(Billing.class, "paid", Boolean.valueOf(paid));
    }

    public static int state() {
        return DCBolt.smGameState;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key. */
    public static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void hold(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Waits until the game is in the state and no change is pending; false on time-out. */
    public static boolean waitFor(int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (DCBolt.smGameState == state && DCBolt.smNextGameState == -2) {
                Thread.sleep(100);
                if (DCBolt.smGameState == state && DCBolt.smNextGameState == -2) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits for the state, pressing the key every so often until it comes. */
    public static boolean pressUntil(int keyCode, int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (waitFor(state, 300)) {
                return true;
            }
            if (DCBolt.smGameState != state && DCBolt.smNextGameState != state) {
                press(keyCode);
            }
        }
        return false;
    }

    public static Object get(String field) throws Exception {
        Field f = DCBolt.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String field, Object value) throws Exception {
        set(DCBolt.class, field, value);
    }

    static void set(Class type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The lock under which the game loop runs its logic and drawing. */
    public static Object lock() throws Exception {
        Field f = DChocMIDlet.class.getDeclaredField("lock");
        f.setAccessible(true);
        return f.get(DChocMIDlet.getInstance());
    }

    public static Object call(String method, Class[] types, Object[] args) throws Exception {
        Method m = DCBolt.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Plays from the start to the intro, answering the sound prompt with Yes or No; the trial
     * notice comes first unless the game is paid.
     */
    public static void toIntro(boolean sound) throws Exception {
        start();
        long promptWait = 30000;
        if (!Billing.isPaid()) {
            if (!waitFor(6, 30000)) {
                throw new AssertionError("no trial notice");
            }
            press(SOFT_LEFT);
            promptWait = 5000;
        }
        if (!waitFor(117, promptWait)) {
            throw new AssertionError("no sound prompt");
        }
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        if (!waitFor(90, 10000)) {
            throw new AssertionError("no intro");
        }
    }

    /** Plays from the start to the main menu, skipping the intro. */
    public static void toMainMenu(boolean sound) throws Exception {
        toIntro(sound);
        if (!pressUntil(FIRE, 113, 20000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** The menu of the given state. */
    public static Menu menu(int state) throws Exception {
        return ((Menu[]) get("gameMenus"))[state];
    }

    /** Moves the focus of the shown menu down to its item number item. */
    public static void focus(int item) throws Exception {
        Menu menu = menu(DCBolt.smGameState);
        for (int i = 0; i < 20 && menu.selectedIndex != item; i++) {
            press(DOWN);
        }
    }

    /** The phone hides the game and shows it again (MIDlet pauseApp, then startApp). */
    public static void hide() throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
    }
}
