import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The outro: the tournament's last stage is won, the story scene of state 29 plays to its end
 * and the ending (69 in the bonus round) follows.
 */
public class OutroTest {
    @Test
    public void winningTheLastStagePlaysTheOutro() throws Exception {
        Game.toMainMenu(false);
        // Saved progress of a robot with every stat at 100 (so the bonus round) with one stage
        // left, stage 0, made short.
        int[] robot = (int[]) Game.get("smPlayerRobotData");
        for (int i = 0; i < 4; i++) {
            robot[i] = 100;
        }
        Game.set("bonusRound", Boolean.TRUE);
        Game.set("goalCount", Integer.valueOf(1));
        Game.set("currentStage", Integer.valueOf(0));
        ((int[][]) Game.get("smOpponentRobotData"))[0][6] = 1000;

        Game.focus(4);
        Game.press(Game.FIRE);
        assertTrue("play the tutorial first?", Game.waitFor(123, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("race", Game.pressUntil(Game.FIRE, 12, 20000));
        // The race counts as won, as when the engine reports the player's win; the round then
        // ends on its own.
        Game.set("endGameFlag", Boolean.TRUE);
        assertTrue("tuning", Game.pressUntil(Game.FIRE, 32, 60000));
        assertEquals(0, ((Integer) Game.get("goalCount")).intValue());

        // The confirm that ends the tuning takes 2 s to leave it: press slower than that, so no
        // press falls into the outro.
        for (int i = 0; i < 10 && !Game.waitFor(29, 4000); i++) {
            Game.press(Game.FIRE);
        }
        assertEquals("outro", 29, Game.state());
        long start = System.currentTimeMillis();
        // No key: only the end of the scene leaves state 29.
        assertTrue("ending", Game.waitFor(69, 20000));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
