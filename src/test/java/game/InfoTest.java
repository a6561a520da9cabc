/*
 * Opens the info pages from main menu row 4 and checks that they come from the test JAD. Keys 4
 * and 6, the Right key and taps near the screen's left or right edge turn the pages, and the right
 * soft key leaves. The second time, key 5 on the second page opens its link, and the game ends.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import game.ui.MainCanvas;

public class InfoTest
{
    @Test
    public void theJadEntriesPageThenTheLinkOpensAndTheGameEnds() throws Exception
    {
        List<String> requests = new ArrayList<>();
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        start();
        toMainMenu(false);
        select(4);
        waitFor("the info pages", () -> MainCanvas.screenState == 3);
        // The third page's title is the game's own string 19.
        assertEquals(3, MainCanvas.credits.length);
        assertEquals("The words", MainCanvas.credits[0].title);
        key('6');
        assertEquals(1, MainCanvas.creditIndex);
        key(RIGHT);
        assertEquals(2, MainCanvas.creditIndex);
        assertEquals(MainCanvas.strings[19], MainCanvas.credits[2].title);
        key('4');
        // On the 360 px wide screen, a tap at x 30 turns back a page and one at x 330 turns
        // forward.
        tap(30, 300);
        assertEquals(0, MainCanvas.creditIndex);
        tap(330, 300);
        assertEquals(1, MainCanvas.creditIndex);
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));

        select(4);
        waitFor("the info pages", () -> MainCanvas.screenState == 3);
        key(RIGHT);
        key('5');
        waitFor("the game to end after the link", () -> ended());
        // The listener receives the emulator's messages, among them the request to open the link,
        // so their texts are searched for the URL.
        waitFor("the link", () -> requests.toString().contains("http://localhost/rival"));
    }
}
