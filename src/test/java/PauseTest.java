/*
 * Drives one running game through the pause menu, state 115. The first test pauses a tournament
 * race by the soft key and by hiding, checks that the distance holds while paused and after
 * resuming, restarts the race, and quits through the confirm in state 122. The second test forces
 * interruptedState before pressing Back to see where each group of states leads, then resumes with
 * and without a pending interruptedNextState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The pause menu 115: opened by the pause soft key or by the phone hiding the game, it resumes
 * the interrupted (or pending) state, restarts a race, or quits after asking.
 */
public class PauseTest {
    @Before
    public void mainMenu() throws Exception {
        // The game is started only when no MIDlet instance exists, so later tests reuse the
        // running game and each one begins on the main menu, 113.
        if (DChocMIDlet.getInstance() == null) {
            Game.toMainMenu(false);
        }
        assertTrue(Game.waitFor(113, 10000));
    }

    private static void resume(int state) throws Exception {
        // The left soft key confirms item 0, which goes back to the state the menu interrupted, or
        // to the pending state if one is set.
        Game.focus(0);
        Game.press(Game.SOFT_LEFT);
        assertTrue("resumed to " + state, Game.waitFor(state, 10000));
    }

    @Test
    public void raceResumesWhereItWasRestartsAndQuitsAfterAsking() throws Exception {
        Game.focus(4);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(123, 10000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("tournament race", Game.pressUntil(Game.SOFT_LEFT, 12, 30000));
        int stage = ((Integer) Game.get("currentStage")).intValue();
        Game.hold(Game.RIGHT);
        long end = System.currentTimeMillis() + 10000;
        // Runs right until 150 units are covered or 10 s pass; if the time cap is hit first, the
        // assert after pausing fails.
        while (Assets.getDistance() < 150 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Game.release(Game.RIGHT);

        Game.press(Game.SOFT_RIGHT);
        assertTrue("paused by the soft key", Game.waitFor(115, 5000));
        int paused = Assets.getDistance();
        assertTrue(paused >= 150);
        Thread.sleep(500);
        // The distance stays the same for half a second, which shows the race is frozen under the
        // pause menu.
        assertEquals("still while paused", paused, Assets.getDistance());
        resume(12);
        assertTrue("distance kept", Assets.getDistance() >= paused);

        Game.hide();
        assertTrue("paused by hiding", Game.waitFor(115, 5000));
        paused = Assets.getDistance();
        resume(12);
        assertTrue("distance kept", Assets.getDistance() >= paused);

        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(115, 5000));
        Game.focus(1);
        // The focus lands on item 1, and in a race that index must be the restart entry.
        assertEquals("restart shown in a race", 1, Game.menu(115).selectedIndex);
        Game.press(Game.SOFT_LEFT);
        assertTrue("restarted", Game.waitFor(76, 10000));
        assertEquals(0, Assets.getDistance());
        assertEquals("same race", stage, ((Integer) Game.get("currentStage")).intValue());
        assertTrue(Game.pressUntil(Game.SOFT_LEFT, 12, 10000));

        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(115, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("asks before quitting", Game.waitFor(122, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("No: back to the pause menu", Game.waitFor(115, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(122, 5000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("Yes: main menu", Game.waitFor(113, 5000));
    }

    /** Back on the pause menu by the interrupted state's group; resume to the pending state. */
    @Test
    public void pauseMenuTargetsByInterruptedState() throws Exception {
        // Each pair is an interrupted state and the state Back leads to: 2, 94 and 9 go straight
        // to the main menu, 12 and 76 open the quit confirm 122, and 40 and 65 open 121. States
        // other than 113 need a left soft press to reach the main menu before the next pair.
        int[][] back = {{2, 113}, {94, 113}, {9, 113}, {12, 122}, {76, 122}, {40, 121}, {65, 121}};
        for (int i = 0; i < back.length; i++) {
            Game.hide();
            assertTrue(Game.waitFor(115, 5000));
            Game.set("interruptedState", Integer.valueOf(back[i][0]));
            Game.press(Game.SOFT_RIGHT);
            assertTrue("back from " + back[i][0], Game.waitFor(back[i][1], 5000));
            if (back[i][1] != 113) {
                Game.press(Game.SOFT_LEFT);
                assertTrue(Game.waitFor(113, 5000));
            }
        }
        Game.hide();
        assertTrue(Game.waitFor(115, 5000));
        resume(113);
        Game.hide();
        assertTrue(Game.waitFor(115, 5000));
        // With interruptedNextState set, resume goes to that pending state and not to the
        // interrupted one.
        Game.set("interruptedNextState", Integer.valueOf(116));
        resume(116);
        Game.press(Game.SOFT_RIGHT);
    }
}
