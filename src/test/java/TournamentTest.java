import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The tournament as a player plays it: main menu, stage map, a race won, the tuning, the
 * upgrade and back on the map, a scroll to another stage; a race lost and retried.
 */
public class TournamentTest {
    @Before
    public void mainMenu() throws Exception {
        if (DChocMIDlet.getInstance() == null) {
            Game.toMainMenu(false);
        }
        assertTrue(Game.waitFor(113, 10000));
    }

    /** Main menu "Tournament" (the first time through the tutorial offer: No) up to the race. */
    private static int startRace() throws Exception {
        Game.focus(4);
        Game.press(Game.FIRE);
        if (Game.waitFor(123, 3000)) {
            Game.press(Game.SOFT_RIGHT);
        }
        assertTrue("stage map", Game.waitFor(30, 10000));
        mapZoomEndsOnTheStage();
        assertTrue("race", Game.pressUntil(Game.FIRE, 12, 30000));
        return stage();
    }

    /** The zoom to the stage (state 30), drawn late after its time is up, stays where it ended. */
    private static void mapZoomEndsOnTheStage() throws Exception {
        synchronized (Game.lock()) {
            int begun = DCBolt.smTimeStamp;
            int time = 10000 * (1 + ((Integer) Game.get("goalCount")).intValue()) / 30;
            assertArrayEquals(mapAt(time), mapAt(3 * time));
            DCBolt.smTimeStamp = begun;
        }
    }

    private static int[] mapAt(int elapsed) throws Exception {
        DCBolt.smTimeStamp = (int) System.currentTimeMillis() - elapsed;
        Image image = Image.createImage(DataStore.getScreenWidth(), DataStore.getScreenHeight());
        Game.call("drawRaceProgress", new Class[]{Graphics.class}, new Object[]{image.getGraphics()});
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static int stage() throws Exception {
        return ((Integer) Game.get("currentStage")).intValue();
    }

    /** Pause, Back, Yes: from a race to the main menu. */
    private static void quitRace() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(115, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(122, 5000));
        Game.press(Game.SOFT_LEFT);
    }

    /** A key on the tuning screen, then the pending value (or, for slot 4, the chosen stat). */
    private static void tune(int key, int[] pending, int stat, int expected) throws Exception {
        Game.press(key);
        Thread.sleep(300);
        assertEquals(expected, pending[stat]);
    }

    @Test
    public void winTuneUpgradeAndRaceAnotherStageFromTheMap() throws Exception {
        int[] robot = DCBolt.smPlayerRobotData;
        // Strong on speed; the four stats sum to 148, 2 below the next graphics level.
        robot[0] = 100;
        robot[1] = 13;
        robot[2] = 13;
        robot[3] = 22;
        int stage = startRace();
        Game.hold(Game.RIGHT);
        long end = System.currentTimeMillis() + 40000;
        boolean won = false;
        while (!won && System.currentTimeMillis() < end) {
            won = Game.get("endGameFlag") == Boolean.TRUE;
            if (Game.state() == 75) {
                // A goal reached: its textbox, then the race goes on.
                Game.release(Game.RIGHT);
                assertTrue(Game.pressUntil(Game.FIRE, 12, 5000));
                Game.hold(Game.RIGHT);
            }
            Thread.sleep(20);
        }
        Game.release(Game.RIGHT);
        assertTrue("won", won);

        assertTrue("tuning", Game.pressUntil(Game.FIRE, 31, 30000));
        if (Game.waitFor(62, 3000)) {
            assertTrue(Game.pressUntil(Game.FIRE, 31, 5000));
        }
        int[] pending = (int[]) Game.get("animVars");
        int chips = pending[6];
        assertTrue("chips for the stage and its first goals", chips >= 2);
        Thread.sleep(300);
        tune(Game.RIGHT, pending, 0, 0);
        assertEquals("a stat at 100 takes no chip", chips, pending[6]);
        tune(Game.DOWN, pending, 4, 1);
        tune(Game.RIGHT, pending, 1, 3);
        tune(Game.DOWN, pending, 4, 2);
        for (int i = 1; i < chips; i++) {
            tune(Game.RIGHT, pending, 2, 3 * i);
        }
        assertEquals(0, pending[6]);
        // No chip left: Right adds nothing.
        tune(Game.RIGHT, pending, 2, 3 * (chips - 1));

        assertTrue("upgrade", Game.pressUntil(Game.FIRE, 23, 30000));
        assertTrue("map", Game.pressUntil(Game.FIRE, 9, 30000));
        assertEquals(16, robot[1]);
        assertEquals(13 + 3 * (chips - 1), robot[2]);
        assertEquals(2, DCBolt.getPlayerRobotGraphicsSet());
        assertEquals("on the next stage", stage - 1, stage());
        // No flip in the race, so its stage keeps a goal to reach: Down goes back to it.
        assertFalse(DCBolt.getAllGoalsStatus(stage));
        Game.press(Game.DOWN);
        assertTrue(Game.waitFor(8, 3000));
        assertTrue(Game.waitFor(9, 5000));
        assertEquals(stage, stage());
        assertTrue("race there", Game.pressUntil(Game.FIRE, 12, 30000));
        assertEquals(stage, stage());
        quitRace();
    }

    @Test
    public void defaultRobotWithoutKeysLosesAndRetries() throws Exception {
        for (int i = 0; i < 4; i++) {
            DCBolt.smPlayerRobotData[i] = 13;
        }
        int stage = startRace();
        long end = System.currentTimeMillis() + 40000;
        while ((Game.state() == 12 || Game.state() == 75) && System.currentTimeMillis() < end) {
            if (Game.waitFor(75, 100)) {
                Game.press(Game.FIRE);
            }
        }
        // Through the achievements the round may have unlocked (33).
        assertTrue("lost", Game.pressUntil(Game.FIRE, 60, 20000));
        int length = ((int[][]) Game.get("smOpponentRobotData"))[stage][6];
        assertTrue(Assets.getDistance() < length);
        Game.press(Game.SOFT_LEFT);
        assertTrue("retry", Game.waitFor(76, 5000));
        assertTrue(Game.pressUntil(Game.FIRE, 12, 20000));
        assertEquals(stage, stage());
        assertEquals(0, Assets.getDistance());
        quitRace();
    }
}
