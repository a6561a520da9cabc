/*
 * Plays two rounds from main menu row 1. Each round is stepped through sub-states 0 to 5 by taps
 * in the screen's middle and ends on the end menu, sub-state 6 with menu page 12. Key 5 there
 * starts the next round, and a tap on row 1 of the end menu returns to the main menu.
 */
package game;

import static game.Phone.*;

import org.junit.Test;

import game.ui.MainCanvas;
import z.playw.InsultBox.Mid;

public class HardPlayTest
{
    private static void round() throws Exception
    {
        waitFor("the rival and the ball or fly", () -> inRound(0));
        tap(180, 300);
        waitFor("the talk", () -> inRound(1) && Mid.canvas.talkRender.isFinished());
        tap(180, 300);
        waitFor("the second line", () -> inRound(2));
        tap(180, 300);
        waitFor("the third line", () -> inRound(3));
        tap(180, 300);
        waitFor("the fire", () -> inRound(4));
        // No tap comes between steps 4 and 5; the round moves on by itself after the fire.
        waitFor("the insult after the fire", () -> inRound(5) && MainCanvas.allShown);
        tap(180, 300);
        waitFor("the end menu", () -> MainCanvas.subState == 6 && MainCanvas.menuState == 12);
    }

    @Test
    public void talkHeadFireInsultThenNextRoundOrMenu() throws Exception
    {
        start();
        toMainMenu(false);
        select(1);
        round();
        key('5');
        round();
        tap(180, rowY(1));
        waitFor("the main menu", () -> menu(0));
    }
}
