import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A paid run (billing stand-in set to paid in test code): quick-game scores go to the highscore
 * table and the best run comes back as the ghost of the next game.
 */
public class HighscoreTest {
    @Test
    public void bestScoreIsListedAndReplayedAsTheGhost() throws Exception {
        Game.setPaid(true);
        Game.toMainMenu(false);

        QuickGameTest.startQuickGame(2);
        assertTrue(Game.waitFor(65, 10000));
        int best = QuickGameTest.run(1500);
        int bestDistance = Assets.getDistance();
        assertEquals(79, DCBolt.smTextboxVar[2]);
        assertEquals(Integer.valueOf(1), Game.get("scoreSubmitResult"));
        assertTrue(Game.pressUntil(Game.FIRE, 65, 10000));
        int second = QuickGameTest.run(0);
        assertTrue(second < best);
        assertEquals(-1, DCBolt.smTextboxVar[2]);
        assertTrue(((Integer) Game.get("scoreSubmitResult")).intValue() != 1);
        assertTrue(Game.pressUntil(Game.FIRE, 66, 10000));
        assertTrue(Game.pressUntil(Game.FIRE, 113, 5000));

        // The highscores screen lists both, best first; Back returns to the main menu.
        QuickGameTest.pick(113, 7);
        Game.press(Game.FIRE);
        assertTrue("highscores", Game.waitFor(4, 5000));
        assertEquals(Integer.valueOf(2), field("count"));
        int[] rows = (int[]) field("scores");
        assertArrayEquals(new int[]{best, second}, new int[]{rows[0], rows[1]});
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back", Game.waitFor(113, 5000));

        // The ghost record holds the best run, its last sample the final distance.
        DataInputStream ghost = new DataInputStream(new ByteArrayInputStream(DataStore.loadData("ghost")));
        int samples = ghost.readInt();
        ghost.skipBytes(4 * (samples - 1));
        assertEquals(bestDistance, ghost.readInt());

        // The next game shows the ghost footer and replays it: a walk to the first hurdle outlasts
        // the best run, so the ghost's marker ends at its final distance.
        QuickGameTest.startQuickGame(1);
        assertTrue(Game.waitFor(65, 10000));
        assertEquals(78, DCBolt.smTextboxVar[3]);
        assertTrue(Game.pressUntil(Game.FIRE, 40, 10000));
        assertEquals(1, Assets.getRobotDistances().length);
        QuickGameTest.endOfRun(30000);
        assertTrue(Assets.getElapsedTime() > samples * 250);
        assertEquals(bestDistance, Assets.getRobotDistances()[0]);
        assertTrue(Game.pressUntil(Game.FIRE, 120, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 5000));
    }

    private static Object field(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(DataStore.getMenuScreen());
    }
}
