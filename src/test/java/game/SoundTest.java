/*
 * Starts the game with sound on and checks the menu tune's player is started. It then turns sound
 * off and on from the options' sound page, checking the player is dropped and then started again.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void onPlaysTheMenuTuneOffStopsIt() throws Exception
    {
        start();
        toMainMenu(true);
        assertEquals(Player.STARTED, player().getState());
        select(3);
        waitFor("the options", () -> menu(3));
        select(0);
        waitFor("the sound page", () -> menu(5));
        // Entry 1 of the sound page turns sound off, which leaves no player at all rather than a
        // stopped one.
        select(1);
        waitFor("the options", () -> menu(3));
        assertNull(player());
        select(0);
        waitFor("the sound page", () -> menu(5));
        select(0);
        waitFor("the options", () -> menu(3));
        assertEquals(Player.STARTED, player().getState());
    }
}
