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
        Game.toIntro(true);
        assertEquals(3, DataStore.getSoundMode());
        Game.press(Game.FIRE);
        assertTrue("title", Game.waitFor(2, 10000));
        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitFor(113, 10000));
    }
}
