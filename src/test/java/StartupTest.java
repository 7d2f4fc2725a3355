import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start of the game, as a player sees it: splash, loading, trial notice, sound prompt,
 * intro, title, main menu.
 */
public class StartupTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Game.start();
        assertTrue("trial notice", Game.waitFor(6, 30000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("sound prompt", Game.waitFor(117, 5000));
        Game.press(Game.SOFT_LEFT);
        assertEquals(3, DataStore.getSoundMode());
        assertTrue("intro", Game.waitFor(90, 10000));
        Game.press(Game.FIRE);
        assertTrue("title", Game.waitFor(2, 10000));
        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitFor(113, 10000));
    }
}
