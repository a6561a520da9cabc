/*
 * Switches to the second language through the options and checks its effect on three things. Every
 * string changes except a few that read the same in both languages, and the list has 104 entries.
 * The insult's three choice texts come from one row of a three-column table. A restart on the same
 * record stores keeps language 1 and skips the language page.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class LanguageTest
{
    @Test
    public void theSecondLanguageChangesAllTextAndItsWordsAndIsKept() throws Exception
    {
        start();
        toMainMenu(false);
        String[] english = MainCanvas.strings;
        chooseLanguage(1);
        assertEquals(1, Mid.language);
        assertEquals(104, MainCanvas.strings.length);
        for (int i = 0; i < english.length; i++) {
            // String.matches must match the whole string, so only the empty string and the listed
            // words, which read the same in both languages, are left out of the check.
            if (!english[i].matches("|INSULT BOX|NO|OK|NORMAL|MENU|RECORDS")) {
                assertEquals("string " + i + " changes", false, english[i].equals(MainCanvas.strings[i]));
            }
        }

        key(SOFT_RIGHT);
        waitFor("the main menu", () -> menu(0));
        select(0);
        waitFor("the insult", () -> inRound(5) && MainCanvas.allShown);
        assertEquals(3, Mid.canvas.textData.columnCount);
        // With three columns, the three choice texts must all come from a single table row.
        boolean oneRow = false;
        for (String[] row : Mid.canvas.textData.table) {
            oneRow |= row[0].equals(Mid.canvas.choiceTexts[0]) && row[1].equals(Mid.canvas.choiceTexts[1])
                    && row[2].equals(Mid.canvas.choiceTexts[2]);
        }
        assertEquals("language 1 takes the three columns of one row", true, oneRow);

        // restart loads the classes again through another class loader, so that run's statics are
        // read by reflection on its own Mid and MainCanvas and not through the imports.
        Class<?> mid = restart();
        waitFor("the next start's first page", () -> mid.getField("canvas").get(null) != null
                && mid.getClassLoader().loadClass(MainCanvas.class.getName()).getField("screenState").getByte(null) == 1);
        Class<?> canvas = mid.getClassLoader().loadClass(MainCanvas.class.getName());
        assertEquals(1, mid.getField("language").getInt(null));
        // Menu page 5 is the sound question, which follows the language page in toMainMenu.
        assertEquals("the language page is skipped", 5, canvas.getField("menuState").getByte(null));
    }
}
