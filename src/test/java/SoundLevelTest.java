import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound level set in the options is saved as byte 0 of record "s" and read back at start.
 */
public class SoundLevelTest {
    @Test
    public void levelSurvivesARestart() throws Exception {
        Game.toMainMenu(true);
        assertEquals(3, DataStore.getSoundMode());
        Game.focus(8);
        Game.press(Game.FIRE);
        assertTrue("options", Game.waitFor(114, 5000));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.SOFT_RIGHT);
        assertTrue("main menu", Game.waitFor(113, 5000));
        assertEquals(1, DataStore.loadData("s")[0]);

        // What a restart does with the record.
        DataStore.setSoundMode(5);
        Game.call("loadSaveData", new Class[0], new Object[0]);
        assertEquals(1, DataStore.getSoundMode());

        // A record cut short is not read: the default level stays, not half of the record.
        byte[] cut = new byte[100];
        System.arraycopy(DataStore.loadData("s"), 0, cut, 0, cut.length);
        DataStore.saveData("s", cut, 1);
        Game.call("loadSaveData", new Class[0], new Object[0]);
        assertEquals(3, DataStore.getSoundMode());
    }
}
