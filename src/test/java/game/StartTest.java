/*
 * Starts the game and checks that it opens on screen state 0 and is on step 1 after 1.5 s. After
 * the start-up screens it must reach the main menu in language 0, with PLAY as the first entry.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class StartTest
{
    @Test
    public void logoLanguageSoundNoticeRulesThenMainMenu() throws Exception
    {
        Phone.start();
        assertEquals(0, MainCanvas.screenState);
        Thread.sleep(1500);
        assertEquals("the logo shows for about 3 s", 1, MainCanvas.stepIndex);
        Phone.toMainMenu(false);
        assertEquals(0, Mid.language);
        assertEquals("PLAY", MainCanvas.strings[MainCanvas.currentItems[0]]);
        assertTrue(MainCanvas.running);
    }
}
