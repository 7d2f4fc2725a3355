import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The song of each state at the sound level the player chose. No audio device exists here, so
 * the song and the sound playing are read from DataStore's ids, not heard.
 */
public class SoundTest {
    @Test
    public void songsFollowTheStateAndTheLevel() throws Exception {
        Game.toMainMenu(false);
        assertEquals(0, DataStore.getSoundMode());
        assertEquals("silent main menu", -1, DataStore.songId);

        Game.focus(8);
        Game.press(Game.FIRE);
        assertTrue("options", Game.waitFor(114, 5000));
        assertEquals("no song in the options", -1, DCBolt.smCurrentSong);
        Game.press(Game.RIGHT);
        assertEquals(1, DataStore.getSoundMode());
        assertEquals("the sample", 131075, DataStore.soundId);
        Game.press(Game.SOFT_RIGHT);
        assertTrue("main menu", Game.waitFor(113, 5000));
        assertEquals(131074, DCBolt.smCurrentSong);
        assertEquals("menu song", 131074, DataStore.songId);

        Game.focus(4);
        Game.press(Game.FIRE);
        assertTrue("play the tutorial first?", Game.waitFor(123, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("race", Game.pressUntil(Game.FIRE, 12, 20000));
        assertEquals(131072, DCBolt.smCurrentSong);
        assertEquals("race song", 131072, DataStore.songId);

        Game.press(Game.SOFT_RIGHT);
        assertTrue("pause", Game.waitFor(115, 5000));
        assertEquals(-1, DataStore.songId);
        assertEquals(-1, DataStore.soundId);
    }
}
