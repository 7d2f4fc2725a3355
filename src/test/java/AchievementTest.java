/*
 * Plays the game through Game's key presses and reflection on DCBolt's statics. The first test
 * plays a two-player quick game of self-destructs and records each achievement popup and whether
 * the race banner appeared. It then opens the Achievements screen and browses it with Left and
 * Right across both ends of the list. The second test writes known arrays, saves them, zeroes them
 * and loads them back. Both share the game's static state with other tests in the JVM, so the
 * second puts the replaced arrays back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Achievements as a player meets them: a two-player quick game of self-destructs shows the
 * race banner and the unlock popups, then the Achievements screen browses across both ends.
 */
public class AchievementTest {
    @Test
    public void quickGameUnlocksWithPopupAndTheScreenShowsThem() throws Exception {
        Game.toMainMenu(false);
        QuickGameTest.pick(113, 3);
        Game.press(Game.FIRE);
        assertTrue("first quick game notice", Game.waitFor(123, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("players menu", Game.waitFor(120, 5000));
        // Item 1 of the players menu is picked, and the popup list below expects row 29, 'two
        // players', to unlock.
        QuickGameTest.pick(120, 1);
        Game.press(Game.FIRE);

        // Each run: Fire starts it, Fire self-destructs, Fire closes the result and the popups.
        Vector popups = new Vector();
        // The flag is sticky through |=, so a single pass in state 40 with the text 145 prefix is
        // enough.
        boolean banner = false;
        // 90 s bounds the loop in case the ranking state 66 never comes.
        long end = System.currentTimeMillis() + 90000;
        while (Game.state() != 66 && System.currentTimeMillis() < end) {
            String[] lines = (String[]) Game.get("messageLines");
            banner |= Game.state() == 40 && lines != null && lines[0].startsWith(DataStore.getText(145));
            Integer shown = (Integer) Game.get("achievementIndex");
            // Fire is pressed every 200 ms, so one popup can be seen on several passes; contains
            // keeps each index once.
            if (Game.state() == 33 && !popups.contains(shown)) {
                popups.addElement(shown);
            }
            Game.press(Game.FIRE);
            Thread.sleep(200);
        }
        assertTrue("ranking", Game.waitFor(66, 5000));
        assertTrue("banner during the race", banner);
        // the self-destruct ones (23-25) after the first run, then 'two players' (29)
        assertEquals("[23, 24, 25, 29]", popups.toString());
        int[] progress = (int[]) Game.get("achievementProgress");
        // Row 29 ends at progress 3 and row 30 stays locked at 0.
        assertEquals(3, progress[29]);
        assertEquals(0, progress[30]);

        assertTrue(Game.pressUntil(Game.FIRE, 113, 10000));
        QuickGameTest.pick(113, 6);
        Game.press(Game.FIRE);
        assertTrue("achievements screen", Game.waitFor(124, 5000));
        // Slot 0 holds the point total out of maxAchievementPoints, 1000.
        assertEquals("( 70 / 1000 pts )", text(0));
        assertTrue(title().startsWith("1. "));

        // Left from the first entry, index 0, wraps round to the last, 34.
        browse(Game.LEFT, 34);
        // locked: the locked icon and the counter (turns spun)
        assertSame(Game.get("lockedAchievementIcon"), Game.get("currentIcon"));
        // Turns are stored in 1/1024, so integer division gives the whole turns the counter text
        // shows.
        int turns = ((int[]) Game.get("achievementStats"))[1] / 1024;
        assertTrue(text(3), text(3).endsWith(DataStore.getText(142) + " " + turns));
        // Right from 34 wraps to 0; then Left walks down from 34 to 29 one step at a time.
        browse(Game.RIGHT, 0);
        for (int i = 34; i >= 29; i--) {
            browse(Game.LEFT, i);
        }
        // unlocked: its own icon, its points, no counter
        assertNotSame(Game.get("lockedAchievementIcon"), Game.get("currentIcon"));
        // Index 29 is titled "30. ", so titles count from 1.
        assertTrue(title().startsWith("30. "));
        assertEquals(DataStore.getText(189) + " (10pts)", text(3));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 5000));
    }

    /** Record "s" keeps the achievement progress, the statistics and the seen-state flags. */
    @Test
    public void recordSKeepsProgressAndStatistics() throws Exception {
        Game.start();
        // start does nothing if already started; this waits up to about 30 s for the trial notice
        // (6) or the main menu (113).
        for (int i = 0; i < 300 && Game.state() != 6 && Game.state() != 113; i++) {
            Thread.sleep(100);
        }
        String[] fields = {"achievementProgress", "achievementStats", "achievementFlags"};
        Object[] kept = new Object[3];
        // Values such as 100000 * 8 + 7 = 800007 need more than 16 bits, so the record must keep
        // whole ints.
        Object[] saved = {new int[35], new int[9], new boolean[200]};
        for (int i = 0; i < 35; i++) {
            ((int[]) saved[0])[i] = i % 4;
        }
        for (int i = 0; i < 9; i++) {
            ((int[]) saved[1])[i] = 100000 * i + 7;
        }
        ((boolean[]) saved[2])[42] = true;
        for (int i = 0; i < 3; i++) {
            kept[i] = Game.get(fields[i]);
            Game.set(fields[i], saved[i]);
        }
        Game.call("saveSettings", new Class[0], new Object[0]);
        // Zeroed arrays make the equality checks below prove the values came back from the record.
        Game.set(fields[0], new int[35]);
        Game.set(fields[1], new int[9]);
        Game.set(fields[2], new boolean[200]);
        Game.call("loadSaveData", new Class[0], new Object[0]);
        assertTrue(Arrays.equals((int[]) saved[0], (int[]) Game.get(fields[0])));
        assertTrue(Arrays.equals((int[]) saved[1], (int[]) Game.get(fields[1])));
        assertTrue(Arrays.equals((boolean[]) saved[2], (boolean[]) Game.get(fields[2])));
        for (int i = 0; i < 3; i++) {
            Game.set(fields[i], kept[i]);
        }
    }

    /** Presses left or right on the Achievements screen and waits for the shown index. */
    private static void browse(int key, int index) throws Exception {
        // Keys are handled by the game, not this thread, so the shown index is polled until it
        // matches or 5 s pass.
        Game.press(key);
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) Game.get("achievementIndex2")).intValue() != index && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Game.waitFor(124, 5000));
        assertEquals(index, ((Integer) Game.get("achievementIndex2")).intValue());
    }

    private static String text(int slot) throws Exception {
        Object[] items = (Object[]) field(Menu.class, "items").get(Game.menu(124));
        return (String) field(items[slot].getClass(), "text").get(items[slot]);
    }

    private static String title() throws Exception {
        return (String) field(Menu.class, "title").get(Game.menu(124));
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so items[slot].getClass()
     * must declare text itself.
     */
    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
