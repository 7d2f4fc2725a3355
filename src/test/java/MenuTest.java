/*
 * Walks the main menu with the keys: Up and Fire open About (116) and then Help (102), and Soft
 * Right returns to the main menu each time. Help opens pages 106 to 110 in turn. Soft Right on the
 * main menu asks the exit question (100), where Soft Right declines and Soft Left quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's Help, About and Exit, played with the keys.
 */
public class MenuTest {
    @Test
    public void helpAboutAndExit() throws Exception {
        Game.toMainMenu(false);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("about", Game.waitFor(116, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back from about", Game.waitFor(113, 5000));

        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("help", Game.waitFor(102, 5000));
        // Fire opens the focused page, Soft Right goes back, and Down moves the focus to the next
        // page.
        for (int page = 106; page <= 110; page++) {
            Game.press(Game.FIRE);
            assertTrue("help page " + page, Game.waitFor(page, 5000));
            Game.press(Game.SOFT_RIGHT);
            assertTrue("back to help", Game.waitFor(102, 5000));
            Game.press(Game.DOWN);
        }
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back from help", Game.waitFor(113, 5000));

        Game.press(Game.SOFT_RIGHT);
        assertTrue("exit question", Game.waitFor(100, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("no returns", Game.waitFor(113, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(100, 5000));
        Game.press(Game.SOFT_LEFT);
        // The wait gives the game time to handle the confirm before quitRequested is read.
        Thread.sleep(500);
        assertEquals(true, DChocMIDlet.getInstance().quitRequested);
    }
}
