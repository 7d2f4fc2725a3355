import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quick game in the free trial, played from the main menu: players, runs, results, ranking;
 * nothing is submitted. Also the trial's upsell item.
 */
public class QuickGameTest {
    @Test
    public void threePlayerGameRunsToTheRanking() throws Exception {
        startQuickGame(3);
        int[] holds = {2000, 0, 1000};
        int[] scores = new int[3];
        for (int p = 0; p < 3; p++) {
            assertTrue("player " + (p + 1), Game.waitFor(65, 10000));
            assertEquals(76, DCBolt.smTextboxVar[2]);
            assertEquals(-1, DCBolt.smTextboxVar[3]);
            assertArrayEquals(new String[]{"" + (p + 1)}, DCBolt.smTextboxParams);
            scores[p] = run(holds[p]);
            assertEquals(scores[p], DCBolt.smQuickGamePlayerScore[p]);
            assertEquals(-1, DCBolt.smTextboxVar[2]);
            assertEquals(80, DCBolt.smTextboxVar[3]);
            assertEquals(scores[p] + " m", DCBolt.smTextboxParams[0]);
            assertTrue(Game.pressUntil(Game.FIRE, p < 2 ? 65 : 66, 10000));
        }
        assertTrue(scores[0] > scores[2] && scores[2] > scores[1]);
        assertEquals(82, DCBolt.smTextboxVar[3]);
        String[] ranking = {"1", scores[0] + " m", "3", scores[2] + " m", "2", scores[1] + " m"};
        for (int i = 0; i < ranking.length; i++) {
            assertEquals(ranking[i], DCBolt.smTextboxParams[i]);
        }
        assertTrue("main menu", Game.pressUntil(Game.FIRE, 113, 5000));
        // The free trial submits nothing, keeps no ghost and saves no robot progress.
        assertNull(DataStore.loadData("h"));
        assertNull(DataStore.loadData("g"));
        assertNull(DataStore.loadData("ghost"));
        assertNull(DCBolt.ghostData);
    }

    /** A run that ends at the first fall: text 80 shows score, time, bounces, spins and runs. */
    @Test
    public void onePlayerResultValuesAndEndAt120() throws Exception {
        int runs = Assets.getPlayCount() + 1;
        startQuickGame(1);
        assertTrue(Game.waitFor(65, 10000));
        assertEquals(77, DCBolt.smTextboxVar[2]);
        assertEquals(-1, DCBolt.smTextboxVar[3]);
        assertTrue(Game.pressUntil(Game.FIRE, 40, 10000));
        waitForRace();
        Game.hold(Game.RIGHT);
        Thread.sleep(1000);
        Game.press(Game.UP);
        int score = endOfRun(30000);
        Game.release(Game.RIGHT);
        assertTrue(score >= 40 && score < 60);
        assertEquals(41, Game.state());
        assertEquals(-1, DCBolt.smTextboxVar[2]);
        assertArrayEquals(new String[]{score + " m", "" + Assets.getElapsedTime() / 1000, "1", "0", "" + runs},
                DCBolt.smTextboxParams);
        assertTrue("one player ends at 120", Game.pressUntil(Game.FIRE, 120, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 5000));
    }

    /** Equal scores: every player is listed once with their own score, best first (text 83 for four). */
    @Test
    public void rankingWithEqualScores() throws Exception {
        startQuickGame(1);
        run(0);
        // The last of four players' results, with two pairs of equal scores.
        Game.set("playerCount", Integer.valueOf(4));
        DCBolt.smVar[12] = 3;
        System.arraycopy(new int[]{5, 9, 5, 9}, 0, DCBolt.smQuickGamePlayerScore, 0, 4);
        assertTrue(Game.pressUntil(Game.FIRE, 66, 10000));
        assertEquals(83, DCBolt.smTextboxVar[3]);
        String[] params = DCBolt.smTextboxParams;
        boolean[] listed = new boolean[4];
        for (int i = 0; i < 4; i++) {
            int player = Integer.parseInt(params[2 * i]) - 1;
            assertTrue(!listed[player]);
            listed[player] = true;
            assertEquals(DCBolt.smQuickGamePlayerScore[player] + " m", params[2 * i + 1]);
            assertEquals(i < 2 ? 9 : 5, DCBolt.smQuickGamePlayerScore[player]);
        }
        assertTrue(Game.pressUntil(Game.FIRE, 113, 5000));
    }

    @Test
    public void upsellItemOpensAndBackReturns() throws Exception {
        mainMenu();
        pick(113, 1);
        Game.press(Game.FIRE);
        assertTrue("upsell page", Game.waitFor(6, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back", Game.waitFor(113, 5000));
        assertTrue(DCBolt.smFreeTrialMode);
    }

    static void mainMenu() throws Exception {
        if (!Game.waitFor(113, 200)) {
            Game.toMainMenu(false);
        }
    }

    /** Focuses item index of the menu of state with the down key. */
    static void pick(int state, int index) throws Exception {
        for (int i = 0; i < 20 && Game.menu(state).selectedIndex != index; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(index, Game.menu(state).selectedIndex);
    }

    /** Main menu -> Quick game (first time: the tutorial offer, No) -> number of players. */
    static void startQuickGame(int players) throws Exception {
        mainMenu();
        pick(113, 3);
        Game.press(Game.FIRE);
        if (Game.waitFor(123, 2000)) {
            Game.press(Game.SOFT_RIGHT);
        }
        assertTrue("players", Game.waitFor(120, 5000));
        pick(120, players - 1);
        Game.press(Game.FIRE);
    }

    static void waitForRace() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Assets.getElapsedTime() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for the run to end, then on to the result (41); returns the score. */
    static int endOfRun(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Game.state() == 40 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("result", Game.pressUntil(Game.FIRE, 41, 15000));
        return Assets.getDistance() / 10;
    }

    /** From 65: a run holding RIGHT for holdMs, then the self-destruct; returns the score at 41. */
    static int run(int holdMs) throws Exception {
        assertTrue("run", Game.pressUntil(Game.FIRE, 40, 10000));
        waitForRace();
        if (holdMs > 0) {
            Game.hold(Game.RIGHT);
            Thread.sleep(holdMs);
            Game.release(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        return endOfRun(30000);
    }
}
