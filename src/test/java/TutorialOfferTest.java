import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial offer (123) the first Tournament or Quick game shows: No goes on to the mode
 * picked, Yes starts the tutorial instead; the offer comes once.
 */
public class TutorialOfferTest {
    @Test
    public void offerNoGoesToTheModeAndYesToTheTutorial() throws Exception {
        Game.toMainMenu(false);
        Game.focus(3);
        Game.press(Game.SOFT_LEFT);
        assertTrue("offer on the first quick game", Game.waitFor(123, 10000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("No: the quick game's player count", Game.waitFor(120, 10000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 10000));
        Game.focus(3);
        Game.press(Game.SOFT_LEFT);
        assertTrue("no second offer", Game.waitFor(120, 10000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 10000));

        // A new profile: the first tournament offers it again.
        ((boolean[]) Game.get("eventFlags"))[0] = false;
        Game.focus(4);
        Game.press(Game.SOFT_LEFT);
        assertTrue("offer on the first tournament", Game.waitFor(123, 10000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("Yes: the tutorial run", Game.waitFor(43, 20000));
        assertTrue("its first step", Game.waitFor(80, 10000));
    }
}
