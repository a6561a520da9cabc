/*
 * Drives the running game through the phone helpers to save the shown insult into slot 2, first
 * declining and then confirming the save question. It then switches to the second language and
 * saves an insult with accented letters into slot 3. Finally it restarts and reads the new start's
 * slots through reflection on the class that restart returns, checking both saves were kept.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class SaveTest
{
    @Test
    public void saveIntoASlotAfterTheQuestionAndKeepItAcrossStarts() throws Exception
    {
        start();
        toMainMenu(false);
        select(0);
        waitFor("the insult", () -> inRound(5) && MainCanvas.allShown);
        // The expected slot text is the choice texts joined by spaces, plus a trailing space.
        String insult = String.join(" ", Mid.canvas.choiceTexts) + " ";
        key(SOFT_LEFT);
        waitFor("the slots", () -> inRound(8) && MainCanvas.menuState == 14);
        tap(180, rowY(2));
        waitFor("the question", () -> popup(1));
        // Keys 8 then 5 leave the question without saving, as the next assertion checks.
        key('8');
        key('5');
        assertEquals("no keeps the slot empty", "", Mid.canvas.saveSlots[2]);
        tap(180, rowY(2));
        waitFor("the question", () -> popup(1));
        // Key 5 alone confirms, and the slot then holds the joined text.
        key('5');
        waitFor("the slots", () -> inRound(8) && MainCanvas.popup == null);
        assertEquals(insult, Mid.canvas.saveSlots[2]);

        key(SOFT_RIGHT);
        waitFor("the round", () -> inRound(5));
        key(SOFT_RIGHT);
        waitFor("the pause menu", () -> inRound(7));
        // Entry 2 of the pause menu asks a question, and confirming it returns to the main menu.
        select(2);
        waitFor("the question", () -> popup(1));
        key('5');
        waitFor("the main menu", () -> menu(0));
        select(2);
        waitFor("the saved list", () -> menu(14));

        // An insult of the second language, whose words have accented letters, in the next slot
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
        chooseLanguage(1);
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
        select(0);
        waitFor("the insult", () -> inRound(5) && MainCanvas.allShown);
        // Taps for further insults until one contains an accented capital, so the saved text holds
        // non-ASCII letters.
        while (!String.join(" ", Mid.canvas.choiceTexts).matches(".*[ÁÍÓ].*")) {
            tap(180, 300);
            waitFor("the next insult", () -> inRound(5) && MainCanvas.allShown);
        }
        key(SOFT_LEFT);
        waitFor("the slots", () -> inRound(8) && MainCanvas.menuState == 14);
        tap(180, rowY(3));
        waitFor("the question", () -> popup(1));
        key('5');
        waitFor("the slots", () -> inRound(8) && MainCanvas.popup == null);
        String accented = Mid.canvas.saveSlots[3];

        Class<?> mid = restart();
        // Polls until the new start has a canvas that reports menuLoaded, before its slots are
        // read.
        waitFor("the next start's main resources", () -> {
            Object next = mid.getField("canvas").get(null);
            return next != null && next.getClass().getField("menuLoaded").getBoolean(next);
        });
        Object next = mid.getField("canvas").get(null);
        String[] slots = (String[]) next.getClass().getField("saveSlots").get(next);
        assertEquals(insult, slots[2]);
        assertEquals(accented, slots[3]);
        // Slot 4, the one after the two saves, must still be empty.
        assertEquals("the slot after it", "", slots[4]);
    }
}
