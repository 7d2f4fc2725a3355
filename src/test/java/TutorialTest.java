import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial from the main menu: a run in tutorial mode whose steps open the textboxes 80-85
 * in order, each closed with OK, and whose end returns to the main menu.
 */
public class TutorialTest {
    @Test
    public void tutorialRunsFromTheMainMenuToItsEnd() throws Exception {
        Game.toMainMenu(false);
        Game.focus(5);
        Game.press(Game.SOFT_LEFT);
        assertTrue("bonus battle", Game.waitFor(43, 20000));
        // Each box, "p" when it shows a picture.
        StringBuffer boxes = new StringBuffer();
        long end = System.currentTimeMillis() + 120000;
        while (Game.state() != 113 && System.currentTimeMillis() < end) {
            int s = Game.state();
            if (s == 43 && (DCBolt.smKeysAndEvents & 2) == 0 && Game.waitFor(43, 50)) {
                Game.hold(Game.RIGHT);
            } else if (s >= 80 && s <= 85 && Game.waitFor(s, 50) && DataStore.shownCommands[0] == 1) {
                boxes.append(s).append(DCBolt.smTextboxGraphicalItem != null ? "p " : " ");
                Game.release(Game.RIGHT);
                Game.press(Game.SOFT_LEFT);
                while (Game.state() == s && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            }
            Thread.sleep(20);
        }
        Game.release(Game.RIGHT);
        assertEquals("80 81p 82p 83 84p 85p ", boxes.toString());
        assertTrue("main menu after the run", Game.waitFor(113, 5000));
        assertTrue("ran the whole track", Assets.getDistance() >= 3000);
    }
}
