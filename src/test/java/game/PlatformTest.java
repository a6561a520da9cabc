/*
 * Checks two helpers on a started game: keyChar's mapping of key codes to the game's control
 * characters, and the line breaking of the medium font.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class PlatformTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void keysBecomeTheGameCharacters()
    {
        int[] codes = { Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.FIRE, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, -8, 1000 };
        char[] chars = { '\0', '\001', '\002', '\003', '\004', '\005', '\006', '\t', '\b' };
        for (int i = 0; i < codes.length; i++) {
            // The last code, 1000, gives '\b', the character for no key.
            assertEquals(chars[i], Mid.keyChar(codes[i]));
        }
    }

    @Test
    public void linesBreakAtSpacesNewLinesAndWidth() throws Exception
    {
        Phone.waitFor("the fonts", () -> MainCanvas.fontMedium != null);
        char[] text = "AB CD\nEF".toCharArray();
        // With room for everything, only '\n' breaks the text: "AB CD" is { 0, 5 }, and "EF"
        // starts at 6, after the skipped newline.
        assertArrayEquals(new short[][] { { 0, 5 }, { 6, 2 } }, MainCanvas.fontMedium.wrap(text, 1000));
        int width = MainCanvas.fontMedium.charsWidth("AB C".toCharArray());
        // "AB C" fits but "AB CD" does not, so the first line falls back to the space at 2 and is
        // { 0, 2 }. The next line starts at 3 and ends at the newline, and "EF" follows.
        assertArrayEquals(new short[][] { { 0, 2 }, { 3, 2 }, { 6, 2 } }, MainCanvas.fontMedium.wrap(text, width));
        // With no space in the text, the line is cut where the width runs out, giving "ABCD" and
        // "EF".
        assertEquals(2, MainCanvas.fontMedium.wrap("ABCDEF".toCharArray(), MainCanvas.fontMedium.charsWidth("ABCD".toCharArray())).length);
    }
}
