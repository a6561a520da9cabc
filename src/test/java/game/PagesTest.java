/*
 * Both tests start from the main menu, opened once for the class, and each ends on it again, so
 * they can run in either order. The help page's row 0 shows the rules popup with strings 27 and
 * 103, and row 1 shows the warning, string 30. About, row 6, shows the name and version text.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.ui.MainCanvas;

public class PagesTest
{
    @BeforeClass
    public static void mainMenu() throws Exception
    {
        start();
        toMainMenu(false);
    }

    @Test
    public void helpShowsTheRulesAndTheWarning() throws Exception
    {
        select(5);
        waitFor("the help page", () -> menu(6));
        select(0);
        waitFor("the rules", () -> popup(0));
        assertEquals(MainCanvas.strings[27], new String(MainCanvas.popup.caption));
        assertEquals(MainCanvas.strings[103], new String(MainCanvas.popup.mainText));
        key(SOFT_RIGHT);
        waitFor("the help page", () -> menu(6));
        select(1);
        waitFor("the warning", () -> popup(0));
        assertEquals(MainCanvas.strings[30], new String(MainCanvas.popup.mainText));
        // The tap at 300, 616 hits the back soft key, like the SOFT_RIGHT press above.
        tap(300, 616);
        waitFor("the help page", () -> menu(6));
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
    }

    @Test
    public void aboutShowsTheNameAndTheVersion() throws Exception
    {
        select(6);
        waitFor("about", () -> popup(9));
        assertTrue(new String(MainCanvas.popup.mainText).contains("INSULT BOX V.1.0.0"));
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
        // Six presses of 2 move the cursor from row 6 up to row 0.
        key('2');
        key('2');
        key('2');
        key('2');
        key('2');
        key('2');
    }
}
