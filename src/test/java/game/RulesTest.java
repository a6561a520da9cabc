/*
 * Checks the frame timing of an animation set and of its timed wrapper, and the angle convention
 * of the trig helpers, against fixed numbers.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.Animation;
import game.ui.Resources;
import game.ui.TimedRender;

public class RulesTest
{
    @Test
    public void aSetLoopsOrPlaysOnceAndThenHoldsItsEnd()
    {
        // Paint gets a null graphics argument here, and only the frame index it returns is
        // checked.
        Animation talk = new Animation(Resources.getInstance().loadBytes("talk1.ajo"), 0, true);
        assertEquals(0, talk.paint(null, 0, 0, 0, 0, 0, false));
        // At 1499 ms the set is on frame 5, and 1500 ms is past its end, so a non-looping paint
        // returns -1.
        assertEquals(5, talk.paint(null, 0, 1499, 0, 0, 0, false));
        assertEquals(-1, talk.paint(null, 0, 1500, 0, 0, 0, false));
        // With the last argument true the set wraps: 1500 ms gives frame 0 again and 1750 ms gives
        // frame 1.
        assertEquals(0, talk.paint(null, 0, 1500, 0, 0, 0, true));
        assertEquals(1, talk.paint(null, 0, 1750, 0, 0, 0, true));
        assertEquals(150, talk.getFrameHeight(0));

        TimedRender render = new TimedRender(talk);
        // The wrapper takes its first paint time, 10000, as the start, so 11500 is 1500 ms in and
        // the once-only set has ended.
        assertEquals(0, render.paint(null, 0, 10000, 0, 0, false));
        assertFalse(render.isFinished());
        assertEquals(-1, render.paint(null, 0, 11500, 0, 0, false));
        assertTrue(render.isFinished());
        // After reset, the next paint, at 20000, starts again at frame 0.
        render.reset();
        assertEquals(0, render.paint(null, 0, 20000, 0, 0, false));
    }

    @Test
    public void pointsMoveFromUpClockwise()
    {
        // Angle 0 points up, with y decreasing, and 90 points right, so angles run clockwise on
        // screen.
        assertArrayEquals(new int[] { 100, 90 }, Trig.offsetPoint(100, 100, 0, 10));
        assertArrayEquals(new int[] { 110, 100 }, Trig.offsetPoint(100, 100, 90, 10));
        // Sin is scaled by 10000, so sin(-90) is -10000.
        assertEquals(-10000, Trig.sin(-90));
    }
}
