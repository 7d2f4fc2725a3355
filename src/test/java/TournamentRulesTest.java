/*
 * Checks tournament rules by calling the game's methods and fields directly through Game.call,
 * Game.get and Game.set. Every test holds the game's lock, so the loop cannot change those fields
 * between a call and its asserts. endRound feeds chosen goal counters into the round end, and race
 * steps the engine by hand with chosen keys. Together they give known outcomes for chips, stage
 * cursor moves, the saved record and the goal counters. The tests share the stage table read once
 * in the setup, and the save test refreshes it after each load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the tournament rests on, as plain calls in a paid game held on the main menu (the
 * game loop is kept out under its lock): rewards by goal, the stage cursor, the save and load of
 * record "g", and the race engine's goal counters against a stage row's targets.
 */
public class TournamentRulesTest {
    /**
     * The monitor the game loop synchronizes on. Holding it keeps the loop out while a test runs.
     */
    private static Object lock;
    /**
     * Rows of smOpponentRobotData. The tests read slot 16 as a row's met goals, slot 6 as its
     * length, and slots 10, 11 and 12 as its goal targets.
     */
    private static int[][] stages;

    @BeforeClass
    public static void paidGameOnTheMainMenu() throws Exception {
        Game.setPaid(true);
        Game.toMainMenu(false);
        lock = Game.lock();
        stages = (int[][]) Game.get("smOpponentRobotData");
    }

    private static void call(String method) throws Exception {
        Game.call(method, new Class[0], new Object[0]);
    }

    private static int intField(String name) throws Exception {
        return ((Integer) Game.get(name)).intValue();
    }

    private static void setInt(String name, int value) throws Exception {
        Game.set(name, Integer.valueOf(value));
    }

    /** Ends a round with the engine's goal counters as given; returns the state it goes on to. */
    private static int endRound(boolean won, int gears, int lead, int flips) throws Exception {
        // processRoundEnd judges the round from these counters together with endGameFlag as win or
        // loss, and the asserts depend on that.
        Game.set(Assets.class, "gears", Integer.valueOf(gears));
        Game.set(Assets.class, "leadTime", Integer.valueOf(lead));
        Game.set(Assets.class, "flips", Integer.valueOf(flips));
        Game.set("endGameFlag", Boolean.valueOf(won));
        call("processRoundEnd");
        // When the round goes to 33 first, the state after it is held in pendingAchievementState,
        // so that state is returned instead.
        int next = DCBolt.smNextGameState == 33 ? intField("pendingAchievementState") : DCBolt.smNextGameState;
        DCBolt.smNextGameState = -2;
        DCBolt.smLoadingProgress = 101;
        return next;
    }

    @Test
    public void chipsForANewStageAndEachGoalMetTheFirstTime() throws Exception {
        synchronized (lock) {
            int[] row = stages[28];
            setInt("goalCount", 29);
            setInt("currentStage", 28);
            row[16] = 0;
            int[] chips = (int[]) Game.get("animVars");
            // Gears and flips sit at the row's targets, but lead is one below row[11]. So goals 1
            // and 4 are met and goal 2 is not, and the win leads to 21.
            assertEquals(21, endRound(true, row[10], row[11] - 1, row[12]));
            // That gives 3 chips: 1 for the new stage and 1 for each goal met for the first time.
            // Slot 16 goes from 0 to 5.
            assertEquals("new stage, goals 1 and 4", 3, chips[6]);
            assertEquals(5, row[16]);
            // A new stage lowers goalCount from 29 to 28, and the cursor moves down to 27.
            assertEquals(28, intField("goalCount"));
            assertEquals("on to the next stage", 27, intField("currentStage"));

            // The stage again: only goal 2 is new; then every goal is met and the cursor leaves it.
            setInt("currentStage", 28);
            // Lead now meets its target, so only goal 2 is new, worth 1 chip. goalCount stays at
            // 28 because the stage was already won.
            assertEquals(21, endRound(true, row[10], row[11], row[12]));
            assertEquals(1, chips[6]);
            assertTrue(DCBolt.getAllGoalsStatus(28));
            assertEquals(28, intField("goalCount"));
            assertEquals(27, intField("currentStage"));

            // Lost: no chip, no goal, the same stage.
            stages[27][16] = 0;
            int[] totals = (int[]) Game.get("achievementStats");
            int collected = totals[7];
            // A loss goes to 60 whatever the counters are, so even counters far past every target
            // add no chip, no goal and no stage.
            assertEquals(60, endRound(false, 99, 99999, 99));
            assertEquals(collected, totals[7]);
            assertEquals(0, stages[27][16]);
            assertEquals(28, intField("goalCount"));
            assertEquals(27, intField("currentStage"));
        }
    }

    @Test
    public void stageCursorSkipsFinishedStagesAndStopsAtTheNewOne() throws Exception {
        synchronized (lock) {
            setInt("goalCount", 25);
            // Rows 25 and 27 get 7, which counts as finished here, while rows 26 and 28 keep goals
            // still to meet.
            int[] goals = {7, 1, 7, 2};
            for (int i = 0; i < 4; i++) {
                stages[25 + i][16] = goals[i];
            }
            setInt("currentStage", 28);
            // Going back from 28 skips finished row 27 and lands on 26. It then skips 25 and lands
            // on 24, which is goalCount minus one, and it stops there.
            int[] up = {26, 24, 24};
            for (int i = 0; i < up.length; i++) {
                call("clampStageBack");
                assertEquals(up[i], intField("currentStage"));
            }
            assertFalse((Boolean) Game.call("canRetreatStage", new Class[0], new Object[0]));
            // Going forward from 24 skips 25 and lands on 26, then skips 27 and lands on 28, the
            // last row.
            int[] down = {26, 28, 28};
            for (int i = 0; i < down.length; i++) {
                call("advanceStageIndex");
                assertEquals(down[i], intField("currentStage"));
            }
            assertFalse((Boolean) Game.call("canAdvanceStage", new Class[0], new Object[0]));
            stages[28][16] = 7;
            setInt("currentStage", 26);
            // Once rows 27 and 28 are both finished, there is no forward move from 26, and
            // advanceStageIndex leaves the cursor where it is.
            assertFalse("no unfinished stage below", (Boolean) Game.call("canAdvanceStage", new Class[0], new Object[0]));
            call("advanceStageIndex");
            assertEquals(26, intField("currentStage"));
        }
    }

    @Test
    public void progressSurvivesSaveAndLoadOfRecordG() throws Exception {
        synchronized (lock) {
            int[] robot = DCBolt.smPlayerRobotData;
            int[] stats = {40, 55, 70, 100};
            System.arraycopy(stats, 0, robot, 0, 4);
            setInt("goalCount", 20);
            stages[20][16] = 2;
            stages[28][16] = 7;
            call("saveRobotData");
            byte[] saved = DataStore.loadData("g");

            // As a restart: fresh fields, then the start-up's loader.
            for (int i = 0; i < 4; i++) {
                // The stats are zeroed, goalCount is set to 29 and the stage table is replaced by
                // an empty one, so every value checked after the load must come from record "g".
                robot[i] = 0;
            }
            setInt("goalCount", 29);
            Game.set("smOpponentRobotData", new int[29][17]);
            Game.call("loadRobotData", new Class[]{boolean.class}, new Object[]{Boolean.TRUE});
            stages = (int[][]) Game.get("smOpponentRobotData");
            assertArrayEquals(stats, new int[]{robot[0], robot[1], robot[2], robot[3]});
            assertEquals(20, intField("goalCount"));
            // The loader puts the cursor one below the loaded goalCount, so 20 gives 19.
            assertEquals(19, intField("currentStage"));
            assertEquals(2, stages[20][16]);
            assertEquals(7, stages[28][16]);
            assertEquals(1500, stages[28][6]);

            // The free trial saves no progress.
            Game.set("smFreeTrialMode", Boolean.TRUE);
            robot[0] = 99;
            call("saveRobotData");
            Game.set("smFreeTrialMode", Boolean.FALSE);
            // The record still matches the bytes read before the trial save, which shows nothing
            // was written while smFreeTrialMode was true.
            assertArrayEquals(saved, DataStore.loadData("g"));

            // A record cut short is not read: the start's defaults stay, not half of the record.
            byte[] cut = new byte[16];
            System.arraycopy(saved, 0, cut, 0, cut.length);
            DataStore.saveData("g", cut, 0);
            Game.call("loadRobotData", new Class[]{boolean.class}, new Object[]{Boolean.TRUE});
            stages = (int[][]) Game.get("smOpponentRobotData");
            // When the 16-byte record is not read, robot[0] keeps the start's value of 13, not 99
            // or the saved 40.
            assertEquals(13, robot[0]);
        }
    }

    /** Runs a tournament race of stage row 28 in steps of 25 ms; returns whether it was won. */
    private static boolean race(int stat, boolean run, boolean flip) throws Exception {
        int[] c = stages[28];
        Game.set("startTime", Integer.valueOf(1));
        // Every stat is set to stat, and row 28 supplies the values at slots 6 to 9 and 13 to 15.
        // startTime is fixed at 1 before this call.
        Assets.startGame(stat, stat, stat, stat, c[6], c[7], c[8], c[9], c[13], c[14], c[15], 1, 0);
        boolean won = false;
        boolean jumped = false;
        int result = 0;
        // The race runs for at most 60000 ms of game time in 25 ms steps. A result of -1 ends it,
        // and a result of 8 in any step counts as a win.
        for (int t = 0; t < 60000 && result != -1; t += 25) {
            int keys = run ? 2 : 0;
            if (flip && Assets.getElapsedTime() > 1000 && Assets.getStarCount() == 0) {
                // Up: jump, then keep spinning until one whole turn is done, and land on the feet.
                if (!jumped) {
                    keys |= 4 | 16;
                    jumped = true;
                } else if (Assets.getHudValue() == 1 && Assets.getCoinCount() == 0) {
                    keys |= 4;
                }
            }
            result = Assets.updateGame(25, keys);
            won |= result == 8;
        }
        // Each goal counter must agree with the getters that report the same value.
        assertEquals(Assets.getGearCount(), Assets.getGoal1Progress());
        assertEquals(Assets.getRingCount(), Assets.getGoal1Progress());
        assertEquals(Assets.getTimeScore(), Assets.getGoal2Progress());
        assertEquals(Assets.getStarCount(), Assets.getGoal4Progress());
        assertEquals(Assets.getCoinCount(), Assets.getGoal4Progress());
        return won;
    }

    @Test
    public void engineCountsGearsLeadAndFlipsAgainstTheStageTargets() throws Exception {
        synchronized (lock) {
            int[] targets = stages[28];
            assertTrue("a strong robot running wins", race(100, true, true));
            assertEquals("one landed flip", 1, Assets.getGoal4Progress());
            assertTrue(Assets.getGoal4Progress() >= targets[12]);
            assertTrue(Assets.getGoal1Progress() >= 1);
            // A lead time within one second of the elapsed time means the robot led from near the
            // start.
            assertTrue("in the lead all along", Assets.getGoal2Progress() >= Assets.getElapsedTime() - 1000);

            assertTrue(race(100, true, false));
            assertEquals("no flip without a jump", 0, Assets.getGoal4Progress());
            assertTrue(Assets.getGoal1Progress() >= targets[10]);

            // Stat 13 with no keys pressed is the losing case: its lead stays below row 28's
            // target at slot 11, and it lands no flip.
            assertFalse("the default robot without keys loses", race(13, false, false));
            assertTrue(Assets.getGoal2Progress() < targets[11]);
            assertEquals(0, Assets.getGoal4Progress());
        }
    }
}
