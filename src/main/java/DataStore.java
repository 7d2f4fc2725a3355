import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The framework's static toolkit: screen size, texts, records, resources, soft keys and sound.
 * DChocMIDlet sets the canvas and the two framework screens on start-up.
 */
public class DataStore {
    static Canvas canvas;
    static MenuScreen menuScreen;
    static DialogScreen dialogScreen;

    /** Font of the soft-key labels. */
    static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** Per soft-key command (0-31): label text id (-2 none), kind (0 left, else right), icon. */
    static final int[] entryTexts = new int[32];
    static final int[] entryKinds = new int[32];
    static final Image[] entryIcons = new Image[32];
    /** The command shown on the left [0] and right [1] soft key, -1 for none. */
    static final int[] shownCommands = {-1, -1};
    /** The last key pressed since resetKeys; only it may repeat. */
    static int heldKey;

    private static Vector texts;

    private static int soundMode = 3;
    /**
     * The song loadSong prepared and the sound playSound started last, -1 for none: kept apart
     * from the players, which stay null where the device has no audio.
     */
    static int songId = -1;
    static int soundId = -1;
    private static Player songPlayer;
    private static int songLoops;
    private static Player soundPlayer;

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * Height of the soft-key bar at the bottom of the screen.
     */
    public static int getBorderHeight() {
        return barFont.getHeight() + 2;
    }

    /**
     * Text number id: line id of /texts.txt (UTF-8), as written; "" when there is no such line.
     * A line break inside a text is written as the two characters backslash and n, and stays so.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Vector();
            try {
                String all = new String(readAll(DataStore.class.getResourceAsStream("/texts.txt")), "UTF-8");
                int start = 0;
                while (start <= all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    texts.addElement(line);
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        return id >= 0 && id < texts.size() ? (String) texts.elementAt(id) : "";
    }

    /**
     * Replaces {0}, {1} ... in text with params[0], params[1] ...
     */
    public static String formatText(String text, String[] params) {
        for (int i = 0; i < params.length; i++) {
            String key = "{" + i + "}";
            int at = text.indexOf(key);
            while (at >= 0) {
                text = text.substring(0, at) + params[i] + text.substring(at + key.length());
                at = text.indexOf(key, at + params[i].length());
            }
        }
        return text;
    }

    /**
     * Stores data as the single record of the record store name; null data deletes the store.
     * The flag makes no difference here: every record is written at once.
     */
    public static void saveData(String name, byte[] data, int flag) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The record saved under name, or null when there is none.
     */
    public static byte[] loadData(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * The open framework popup with this id: the framework opens none, so always null.
     */
    public static Object getPopup(int id) {
        return null;
    }

    /**
     * Sound level, 0 (off) to 5.
     */
    public static int getSoundMode() {
        return soundMode;
    }

    /**
     * Sets the sound level; level 0 stops all sound.
     */
    public static void setSoundMode(int level) {
        soundMode = level;
        if (level == 0) {
            stopSound();
        }
    }

    /**
     * Applies the sound level to the players now playing.
     */
    public static void commitPurchase() {
        setVolume(songPlayer);
        setVolume(soundPlayer);
    }

    /**
     * Plays sound id once: the sample after a level change.
     */
    public static void openPage(int id, int flag) {
        playSound(id, flag);
    }

    /**
     * Prepares song id for playSong, looping loops times (-1 forever); the song before is stopped.
     */
    public static void loadSong(int id, int loops) {
        stopSong();
        songId = id;
        songPlayer = createPlayer(id);
        songLoops = loops;
    }

    public static void playSong() {
        if (soundMode != 0) {
            start(songPlayer, songLoops);
        }
    }

    public static void stopSong() {
        close(songPlayer);
        songPlayer = null;
        songId = -1;
    }

    /**
     * Plays sound id once (flag 0 or 1 alike) over the song, replacing the sound before; nothing at
     * level 0.
     */
    public static void playSound(int id, int flag) {
        if (soundMode == 0) {
            return;
        }
        close(soundPlayer);
        soundId = id;
        soundPlayer = createPlayer(id);
        start(soundPlayer, 1);
    }

    /**
     * Stops the song and the sound.
     */
    public static void stopSound() {
        stopSong();
        close(soundPlayer);
        soundPlayer = null;
        soundId = -1;
    }

    /**
     * A player for sound id from /id.mid or /id.wav; without one, for a silent placeholder. Null
     * when the device cannot make one.
     */
    private static Player createPlayer(int id) {
        try {
            String type = "audio/midi";
            InputStream in = DataStore.class.getResourceAsStream("/" + id + ".mid");
            if (in == null) {
                type = "audio/x-wav";
                in = DataStore.class.getResourceAsStream("/" + id + ".wav");
            }
            if (in == null) {
                in = new ByteArrayInputStream(silentWav());
            }
            Player player = Manager.createPlayer(in, type);
            setVolume(player);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A WAV of 0.1 s of silence: 16-bit mono PCM at 8000 Hz.
     */
    private static byte[] silentWav() {
        int dataSize = 1600;
        byte[] wav = new byte[44 + dataSize];
        int[] header = {0x46464952, 36 + dataSize, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 16000,
                0x00100002, 0x61746164, dataSize};
        for (int i = 0; i < header.length; i++) {
            for (int b = 0; b < 4; b++) {
                wav[i * 4 + b] = (byte) (header[i] >> (b * 8));
            }
        }
        return wav;
    }

    private static void start(Player player, int loops) {
        try {
            // setLoopCount(1) would make MicroEmulator play twice, and once is the default.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void setVolume(Player player) {
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(soundMode * 20);
        } catch (Exception e) {
        }
    }

    private static void close(Player player) {
        try {
            player.close();
        } catch (Exception e) {
        }
    }

    /**
     * The key's character: digits, '*' and '#' as themselves; game actions UP, LEFT, FIRE, RIGHT
     * and DOWN as '2', '4', '5', '6' and '8'; else 0.
     */
    public static int toKeyChar(int keyCode) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    return '2';
                case Canvas.LEFT:
                    return '4';
                case Canvas.FIRE:
                    return '5';
                case Canvas.RIGHT:
                    return '6';
                case Canvas.DOWN:
                    return '8';
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /**
     * Declares soft-key command command: its label (text id, -2 none), an icon or null, and its
     * kind: 0 on the left soft key, any other (2 right, 3 exit ...) on the right.
     */
    public static void registerEntry(int command, int textId, Image icon, int kind) {
        entryTexts[command] = textId;
        entryIcons[command] = icon;
        entryKinds[command] = kind;
    }

    /**
     * Hides all soft-key commands.
     */
    public static void clearPending() {
        shownCommands[0] = -1;
        shownCommands[1] = -1;
    }

    /**
     * Shows command on its side of the soft-key bar (the callers always pass delay 0: at once).
     */
    public static void setDelay(int command, int delay) {
        shownCommands[entryKinds[command] == 0 ? 0 : 1] = command;
    }

    /**
     * Forgets the held key, so it does not repeat into the next state.
     */
    public static void resetKeys() {
        heldKey = 0;
    }

    public static MenuScreen getMenuScreen() {
        return menuScreen;
    }

    public static DialogScreen getDialogScreen() {
        return dialogScreen;
    }

    /**
     * The image /id.png, or a blank (transparent) 16x16 placeholder when there is none.
     */
    public static Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return Image.createRGBImage(new int[16 * 16], 16, 16, true);
        }
    }

    /**
     * A stream over /id.bin, or null when there is none.
     */
    public static DataInputStream loadStream(int id) {
        InputStream in = DataStore.class.getResourceAsStream("/" + id + ".bin");
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Nothing to do: the canvas is repainted every frame, so a new layout shows on the next one.
     */
    public static void commitLayout() {
    }

    /**
     * Nothing to do: saveData writes every record at once, so the framework holds nothing unsaved.
     */
    public static void saveState() {
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
