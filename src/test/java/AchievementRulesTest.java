import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The achievement rules: each type's condition on its statistic, the check per type, the points
 * and the order of the popups. No MIDlet runs here; the rules read DCBolt's statics only.
 */
public class AchievementRulesTest {
    private static int[] stats() throws Exception {
        return (int[]) Game.get("achievementStats");
    }

    private static int[] progress() throws Exception {
        return (int[]) Game.get("achievementProgress");
    }

    /** Checks row afresh and asserts the progress it ends with: 0 locked, 1 banner, 2 popup. */
    private static void expect(int row, int result) throws Exception {
        progress()[row] = 0;
        Boolean unlocked = (Boolean) Game.call("checkSpecificAchievement", new Class[]{int.class},
                new Object[]{new Integer(row)});
        assertEquals("row " + row, result > 0, unlocked.booleanValue());
        assertEquals("row " + row, result, progress()[row]);
    }

    private static void set(String field, int value) throws Exception {
        Game.set(field, new Integer(value));
    }

    @Test
    public void eachTypeUnlocksOnItsStatistic() throws Exception {
        stats()[2] = 4;                 // 0: races won, 5
        expect(3, 0);
        stats()[2] = 5;
        expect(3, 2);
        set("goalCount", 1);            // 1: the tournament won
        expect(5, 0);
        set("goalCount", 0);
        expect(5, 2);
        stats()[8] = 9;                 // 2: landings on the head, 10
        expect(17, 0);
        stats()[8] = 10;
        expect(17, 2);
        DCBolt.smPlayerRobotData[0] = 79; // 3: armor level 1 (stats total 80)
        expect(13, 0);
        DCBolt.smPlayerRobotData[0] = 80;
        expect(13, 2);
        DCBolt.smGameState = 41;        // 4: 2 players, at the quick game's result
        set("playerCount", 1);
        expect(29, 0);
        set("playerCount", 2);
        expect(29, 2);
        DCBolt.smGameState = 40;
        expect(29, 0);
        stats()[1] = 15000 * 1024 - 1;  // 5: turns spun, 15000, in 1/1024
        expect(34, 0);
        stats()[1] = 15000 * 1024;
        expect(34, 1);
        stats()[0] = 4999;              // 6: bounces, 5000
        expect(33, 0);
        stats()[0] = 5000;
        expect(33, 1);
        stats()[6] = 9999;              // 7: 1000 m in one quick game, in 0.1 m
        expect(0, 0);
        stats()[6] = 10000;
        expect(0, 1);
        stats()[5] = 9999999;           // 8: 1000000 m in all
        expect(32, 0);
        stats()[5] = 10000000;
        expect(32, 1);
        stats()[4] = 99;                // 9: parts lost, 100
        expect(26, 0);
        stats()[4] = 100;
        expect(26, 1);
        stats()[3] = 9;                 // 10: self-destructs, 10
        expect(20, 0);
        stats()[3] = 10;
        expect(20, 1);
        set("timeBeforeSelfDestruct", 10000); // 11: self-destruct within 10 s
        expect(25, 0);
        Game.set("selfDestructed", Boolean.TRUE);
        expect(25, 1);
        set("timeBeforeSelfDestruct", 10001);
        expect(25, 0);
        stats()[7] = 19;                // 12: chips, 20
        expect(6, 0);
        stats()[7] = 20;
        expect(6, 2);
        DCBolt.smPlayerRobotData[1] = 99; // 13: power at 100
        expect(10, 0);
        DCBolt.smPlayerRobotData[1] = 100;
        expect(10, 2);

        // per type: only that type, the last row unlocked, nothing twice
        Game.set("achievementProgress", new int[35]);
        stats()[7] = 60;
        assertEquals(7, check(12));
        assertEquals(2, progress()[6]);
        assertEquals(0, progress()[8]);
        assertEquals(0, progress()[3]);
        assertEquals(-1, check(12));
        assertEquals(3, check(0));
    }

    private static int check(int type) throws Exception {
        return ((Integer) Game.call("checkAchievementsPerType", new Class[]{int.class},
                new Object[]{new Integer(type)})).intValue();
    }

    @Test
    public void pointsAndTheOrderOfThePopups() throws Exception {
        assertEquals(new Integer(1000), Game.get("maxAchievementPoints"));
        Game.set("achievementProgress", new int[35]);
        assertEquals(0, points());
        progress()[0] = 1;
        progress()[20] = 2;
        progress()[5] = 2;
        progress()[34] = 3;
        assertEquals(10 + 10 + 60 + 60, points());
        assertEquals(5, next(0));
        assertEquals(20, next(6));
        assertEquals(-1, next(21));
    }

    private static int points() throws Exception {
        return ((Integer) Game.call("currentAchievementPoints", new Class[0], new Object[0])).intValue();
    }

    private static int next(int from) throws Exception {
        return ((Integer) Game.call("getNextUnawardedAchievement", new Class[]{int.class},
                new Object[]{new Integer(from)})).intValue();
    }
}
