/*
 * Checks the quit question on main menu row 7: key 8 then 5 leaves the game on the main menu with
 * the loop still running, while 5 alone ends the MIDlet.
 */
package game;

import static game.Phone.*;

import org.junit.Test;

import game.ui.MainCanvas;

public class ExitTest
{
    @Test
    public void noStaysYesEndsTheMidlet() throws Exception
    {
        start();
        toMainMenu(false);
        select(7);
        waitFor("the question", () -> popup(1));
        key('8');
        key('5');
        waitFor("the main menu", () -> menu(0) && MainCanvas.running);
        select(7);
        waitFor("the question", () -> popup(1));
        key('5');
        waitFor("the end", () -> ended());
    }
}
