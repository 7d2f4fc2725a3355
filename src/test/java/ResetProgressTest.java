/*
 * Fills saved progress in a paid game, then uses the options menu, state 114. It lowers the sound
 * level, declines the reset confirm in state 101, and accepts it on the second try. The asserts
 * check that Yes wipes record "g", the ghost record and the achievement counters, sends the map
 * back to its first stage and keeps the sound level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (114): the sound level, and reset progress (101) on a paid game. */
public class ResetProgressTest {
    @Test
    public void resetProgressClearsRecordsAchievementsAndMap() throws Exception {
        Game.setPaid(true);
        Game.toMainMenu(true);

        // Progress as after some play: a stage won, an achievement, a statistic, a ghost.
        Game.set("goalCount", Integer.valueOf(20));
        ((int[]) Game.get("achievementProgress"))[3] = 3;
        ((int[]) Game.get("achievementStats"))[0] = 7;
        // Writes the progress set above into record "g". The No branch must leave that record in
        // place, and Yes must remove it.
        Game.call("saveRobotData", new Class[0], new Object[0]);
        DataStore.saveData("ghost", new byte[]{1, 2, 3}, 1);
        assertNotNull(DataStore.loadData("g"));

        Game.focus(8);
        Game.press(Game.SOFT_LEFT);
        assertTrue("options", Game.waitFor(114, 5000));
        Game.press(Game.LEFT);
        assertEquals("sound level down", 2, DataStore.getSoundMode());
        Game.focus(2);
        Game.press(Game.SOFT_LEFT);
        assertTrue("reset progress asks", Game.waitFor(101, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("No keeps it", Game.waitFor(114, 5000));
        assertNotNull(DataStore.loadData("g"));
        Game.focus(2);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(101, 5000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("Yes: main menu", Game.waitFor(113, 5000));

        assertNull(DataStore.loadData("g"));
        assertNull(DataStore.loadData("ghost"));
        assertEquals(0, ((int[]) Game.get("achievementProgress"))[3]);
        assertEquals(0, ((int[]) Game.get("achievementStats"))[0]);
        // A goalCount of 29 with currentStage 28, one below it, is how the map starts.
        assertEquals("map back at the first stage", 29, ((Integer) Game.get("goalCount")).intValue());
        assertEquals(28, ((Integer) Game.get("currentStage")).intValue());
        assertEquals("sound level kept", 2, DataStore.getSoundMode());
    }
}
