import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheat sequence and the debug menu. The secret sequence is not used here: the debug test
 * begins behind it by setting the flag a match sets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @Test
    public void a_eightWrongDigitsChangeNothing() throws Exception {
        Game.toMainMenu(false);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("about", Game.waitFor(116, 5000));
        for (char digit = '1'; digit <= '8'; digit++) {
            Game.press(digit);
        }
        assertTrue(Game.waitFor(116, 2000));
        assertEquals(Boolean.FALSE, Game.get("testMode"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(113, 5000));
        assertNull("no debug item", item(Game.menu(113), 0));
    }

    @Test
    public void b_debugMenuStartsARaceThatSevenWins() throws Exception {
        if (Game.state() != 113) {
            Game.toMainMenu(false);
        }
        Game.set("testMode", Boolean.TRUE);
        // what a match does next: the cheat message, then the main menu
        Game.call("changeGameState", new Class[]{int.class}, new Object[]{new Integer(99)});
        assertTrue("cheat message", Game.waitFor(99, 5000));
        assertTrue(Game.pressUntil(Game.FIRE, 113, 10000));
        assertNotNull("debug item", item(Game.menu(113), 0));
        QuickGameTest.pick(113, 0);
        Game.press(Game.FIRE);
        assertTrue("debug menu", Game.waitFor(125, 5000));
        Game.press(Game.FIRE);
        assertTrue("race start", Game.pressUntil(Game.FIRE, 12, 20000));
        // the values Menu.nextValue handed out: the menu has no value items, so all 0
        for (int i = 0; i < 4; i++) {
            assertEquals(0, DCBolt.smPlayerRobotData[i]);
        }
        assertEquals(new Integer(0), Game.get("currentStage"));

        Game.press('7');
        assertEquals(Boolean.TRUE, Game.get("endGameFlag"));
        // self-destruct: the round ends, and counts as won (tuning, not the retry question)
        assertTrue("garage help", Game.pressUntil(Game.FIRE, 62, 30000));
        assertEquals(1, ((int[]) Game.get("achievementStats"))[2]);
        assertTrue("tuning", Game.pressUntil(Game.FIRE, 31, 10000));
        int chips = ((int[]) Game.get("achievementStats"))[7];
        Game.press('9');
        assertEquals(4, ((int[]) Game.get("animVars"))[6]);
        assertEquals(chips + 4, ((int[]) Game.get("achievementStats"))[7]);
    }

    private static Object item(Menu menu, int slot) throws Exception {
        Field f = Menu.class.getDeclaredField("items");
        f.setAccessible(true);
        return ((Object[]) f.get(menu))[slot];
    }
}
