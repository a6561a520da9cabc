/*
 * Starts a round from main menu row 0. It checks that the words appear one by one, and that each
 * of the four choice texts is found in its own column of the text table. A tap then brings a new
 * round with another head index.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class NormalPlayTest
{
    @Test
    public void eachColumnFromItsOwnRowAndATapGivesTheNextRound() throws Exception
    {
        start();
        toMainMenu(false);
        select(0);
        waitFor("the round", () -> inRound(5));
        // Half a second in, the words must not all be shown yet.
        Thread.sleep(500);
        assertFalse("the words come one by one", MainCanvas.allShown);
        waitFor("the insult", () -> inRound(5) && MainCanvas.allShown);
        for (int column = 0; column < 4; column++) {
            boolean found = false;
            for (int row = 0; row < Mid.canvas.textData.table.length; row++) {
                found |= Mid.canvas.textData.table[row][column].equals(Mid.canvas.choiceTexts[column]);
            }
            assertTrue(found);
        }
        int head = Mid.canvas.headIndex;
        tap(180, 300);
        waitFor("the next round", () -> inRound(5) && Mid.canvas.headIndex != head);
    }
}
