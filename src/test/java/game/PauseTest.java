/*
 * With sound on, hides the canvas behind another screen during a round and checks that it comes
 * back on the pause menu, sub-state 7. Choosing resume goes back to the round and restarts the
 * tune. Row 1 then opens the sound page, where row 1 stops the tune, and row 2 with a yes ends the
 * round on the main menu.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class PauseTest
{
    @Test
    public void hidingTheGameOpensThePauseMenu() throws Exception
    {
        start();
        toMainMenu(true);
        select(0);
        waitFor("the round", () -> inRound(5));
        // Showing a Form and then the canvas again hides and reshows the canvas, as an incoming
        // call would.
        Display.getDisplay(Mid.instance).setCurrent(new Form("call"));
        Display.getDisplay(Mid.instance).setCurrent(Mid.canvas);
        waitFor("the pause menu", () -> inRound(7));
        select(0);
        waitFor("the round again", () -> inRound(5));
        // player reads SoundManager's private field by reflection.
        assertEquals(Player.STARTED, player().getState());

        key(SOFT_RIGHT);
        waitFor("the pause menu", () -> inRound(7));
        select(1);
        waitFor("the sound page", () -> inRound(7) && MainCanvas.menuState == 5);
        select(1);
        // Choosing on the sound page, menu page 5, returns to the pause menu, page 11.
        waitFor("the pause menu", () -> inRound(7) && MainCanvas.menuState == 11);
        assertNull(player());
        select(2);
        waitFor("the question", () -> popup(1));
        key('5');
        waitFor("the main menu", () -> menu(0));
    }
}
