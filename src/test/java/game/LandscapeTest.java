/*
 * Turns the screen to 640 by 360 on the main menu. It checks that the canvas then paints a black
 * background with white text in its top 40 rows, that key 8 has no effect while the screen is
 * sideways, and that the key takes effect once the screen is upright again.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LandscapeTest
{
    @Test
    public void aLandscapeScreenShowsTheRotateMessage() throws Exception
    {
        start();
        toMainMenu(false);
        resize(640, 360);
        int[] pixels = screen(640, 360);
        assertEquals("black background", 0, pixels[0] & 0xffffff);
        int white = 0;
        for (int i = 0; i < 640 * 40; i++) {
            white += (pixels[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue("the message", white > 50);
        key('8');
        assertEquals("keys wait", 0, index());
        resize(360, 640);
        // The key pressed while sideways moves the row from 0 to 1 only after the screen is
        // upright again.
        waitFor("the game to go on upright", () -> index() == 1);
    }
}
