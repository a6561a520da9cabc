/*
 * Drives the main menu. Keys 8 and Down move down a row, and keys 2 and Up move up. A tap on a row
 * opens its page, and the back soft key, tapped at 300, 616, or pressed, returns to the row that
 * was left. Taps just above or below the saved list move its cursor one row and scroll it.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.PagedList;
import z.playw.InsultBox.Mid;

public class MenuTest
{
    @Test
    public void keysTouchesArrowsSoftKeysAndBack() throws Exception
    {
        start();
        toMainMenu(false);
        key('8');
        key(DOWN);
        assertEquals(2, index());
        key('2');
        key(UP);
        assertEquals(0, index());

        tap(180, rowY(5));
        waitFor("the help page from its row", () -> menu(6));
        tap(300, 616);
        waitFor("the main menu from the back soft key", () -> menu(0));
        assertEquals("back restores the row", 5, index());

        key(UP);
        key(UP);
        key(FIRE);
        waitFor("the options page", () -> menu(3));
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
        assertEquals(3, index());

        tap(180, rowY(2));
        waitFor("the saved list", () -> menu(14));
        int offset = Mid.canvas.itemList.offset;
        // Each tap 17 px below the list's area moves the cursor one row down, from 0 to 17, and
        // scrolls the list, which lowers its offset.
        for (int i = 0; i < 17; i++) {
            tap(180, PagedList.top + PagedList.height + 17);
        }
        assertEquals(17, index());
        assertTrue("the list scrolled", Mid.canvas.itemList.offset < offset);
        // A tap 15 px above the list's top moves the cursor back up one row.
        tap(180, PagedList.top - 15);
        assertEquals(16, index());
    }
}
