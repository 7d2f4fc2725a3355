import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The intro of a first start, left to play on its own: captions in 90, 92, 94 and 96, the
 * story scene's three parts in 91, 93 and 95, then the title and the main menu.
 */
public class IntroTest {
    @Test
    public void introPlaysThroughToTheTitle() throws Exception {
        Game.toIntro(true);

        Vector states = new Vector();
        long[] entered = new long[100];
        long end = System.currentTimeMillis() + 60000;
        int last = -99;
        while (last != 2 && System.currentTimeMillis() < end) {
            int state = DCBolt.smGameState;
            if (state != last) {
                states.addElement(Integer.valueOf(state));
                entered[state] = System.currentTimeMillis();
                last = state;
            }
            Thread.sleep(5);
        }
        assertEquals("[90, 91, 92, 93, 94, 95, 96, 2]", states.toString());
        // Each animated part is shown a while, not over as soon as it starts.
        assertTrue("part 1", entered[92] - entered[91] >= 1000);
        assertTrue("part 2", entered[94] - entered[93] >= 1000);
        assertTrue("part 3", entered[96] - entered[95] >= 1000);

        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitFor(113, 10000));
    }
}
