import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * The framework's static toolkit: screen size, texts, records, resources, soft keys and sound.
 */
public class DataStore {
    public static int getScreenWidth() { return 240; }
    public static int getScreenHeight() { return 320; }
    public static int getBorderHeight() { return 0; }
    public static String getText(int id) { return ""; }
    public static String formatText(String text, String[] params) { return text; }
    public static void saveData(String name, byte[] data, int flag) { }
    public static byte[] loadData(String name) { return null; }
    public static Object getPopup(int id) { return null; }
    public static int getSoundMode() { return 0; }
    public static void setSoundMode(int level) { }
    public static void commitPurchase() { }
    public static void openPage(int id, int flag) { }
    public static void loadSong(int id, int loops) { }
    public static void playSong() { }
    public static void stopSong() { }
    public static void playSound(int id, int flag) { }
    public static void stopSound() { }
    public static int toKeyChar(int keyCode) { return 0; }
    public static void registerEntry(int command, int textId, Image icon, int kind) { }
    public static void clearPending() { }
    public static void setDelay(int command, int delay) { }
    public static void resetKeys() { }
    public static MenuScreen getMenuScreen() { return null; }
    public static DialogScreen getDialogScreen() { return null; }
    public static Image loadImage(int id) { return null; }
    public static DataInputStream loadStream(int id) { return null; }
    public static void commitLayout() { }
    public static void saveState() { }
}
