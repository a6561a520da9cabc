/*
 * Loads sound resources into 12 fixed player slots and plays or stops them by slot index.
 * getInstance lazily creates one shared object. loadSound maps the file extension to a content
 * type and checks it against the types the platform reports. It then builds a prefetched Player
 * from the resource bytes and stores it in the next slot. play rewinds and starts a stored slot
 * while enabled, and stopAll stops every slot.
 */
package app.reader;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.ui.Resources;

public final class SoundPlayer
{

    /**
     * Copied into volume when an instance is created, so later changes affect only new instances;
     * it is passed to VolumeControl.setLevel, whose range is 0 to 100.
     */
    public static byte       defaultVolume = 100;

    private byte             volume;

    private static SoundPlayer instance;

    private boolean          enabled;

    /**
     * Reset to -1 by the constructor and incremented before each store, so the first loaded sound
     * gets slot 0. Being static, it is reset for all instances whenever a new one is built.
     */
    private static byte      nextSlot;

    private Player[]         players;

    private String[]         supportedTypes;

    public SoundPlayer()
    {
        players = new Player[12];
        // With a null protocol the platform lists every content type it supports; isSupported
        // searches this list by exact string match.
        supportedTypes = Manager.getSupportedContentTypes(null);
        nextSlot = -1;

        enabled = true;
        volume = defaultVolume;
    }

    public static SoundPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private final boolean isSupported(String contentType)
    {
        int length = supportedTypes.length;
        for (int i = 0; i < length; i++)
        {
            if (contentType.equals(supportedTypes[i]))
            {
                return true;
            }
        }
        return false;
    }

    private static String mimeTypeFor(String url)
    {
        String extension;

        // The extension is taken from the last dot and lower-cased, so "Hit.WAV" maps to
        // "audio/wav".
        extension = url.substring(url.lastIndexOf('.'));
        extension = extension.toLowerCase();

        if (extension.equals(".mid"))
        {
            return "audio/midi";
        }
        else if (extension.equals(".wav"))
        {
            return "audio/wav";
        }
        else if (extension.equals(".amr"))
        {
            return "audio/amr";
        }
        else if (extension.equals(".mp3"))
        {
            return "audio/mp3";
        }
        else if (extension.equals(".mp4"))
        {
            return "audio/mp4";
        }
        else
        {
            return null;
        }
    }

    //returns the slot of the loaded sound, or -1 if it could not be loaded
    public final byte loadSound(String url)
    {
        // Stays -1 for a null url, an unknown extension, an unsupported type, a failed player or
        // full slots.
        byte slot = -1;

        if (url != null)
        {
            String contentType = mimeTypeFor(url);
            if (contentType != null)
            {

                if (isSupported(contentType))
                {
                    Player player = createPlayer(url, contentType);
                    if (player != null)
                    {
                        // The slot counter advances only after a player was created. Once all 12
                        // slots are used, the player is closed instead of stored and -1 is returned.
                        nextSlot++;
                        if (nextSlot < 12)
                        {
                            players[nextSlot] = player;
                            players[nextSlot].setLoopCount(1);
                            applyVolume(player);
                            slot = nextSlot;
                        }
                        else
                        {
                            player.close();
                        }
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Reads the bytes through Resources and realizes and prefetches the player so it is ready to
     * start. Any exception gives null, closing a player that was partly set up.
     */
    private static Player createPlayer(String name, String type)
    {

        Player player = null;
        try
        {

            byte[] data = Resources.getInstance().loadBytes(name);
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            player = Manager.createPlayer(is, type);
            player.realize();
            player.prefetch();
        }
        catch (Exception e)
        {
            if (player != null)
            {
                player.close();
                player = null;
            }
        }

        return player;
    }

    /**
     * sound is a slot index returned by loadSound; an empty slot is ignored.
     */
    public final void play(int sound, int loopCount)
    {
        if (enabled)
        {
            if (players == null || players[sound] == null)
            {
                return;
            }
            startPlayer(players[sound], loopCount);
        }
    }

    private static void startPlayer(Player player, int loopCount)
    {

        // A player that is already playing is left alone rather than restarted.
        if (player == null || player.getState() == Player.STARTED)
            return;

        try
        {
            int state = player.getState();

            // The cases fall through on purpose: an unrealized player is realized and then
            // prefetched, and a realized one is only prefetched.
            switch (state)
            {
                case Player.UNREALIZED:
                    player.realize();
                case Player.REALIZED:
                    player.prefetch();
                case Player.PREFETCHED:
                    break;
            }
            // Rewinds so each play starts from the beginning; any exception here leaves the sound
            // silent without reporting.
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    public final void stopAll()
    {
        byte i = 0;
        do
        {
            stopSlot(i);
            i++;
        } while (i < 12);
    }

    /**
     * Indexes outside 0 to 11 and empty slots are ignored. stop is retried, rewinding each time,
     * until the player is no longer started.
     */
    private void stopSlot(byte sound)
    {
        if (sound < 0 || sound >= 12 || players[sound] == null)
        {
            return;
        }

        if (players != null && players[sound] != null)
        {
            while (players[sound].getState() == Player.STARTED)
            {
                try
                {
                    players[sound].stop();
                    players[sound].setMediaTime(0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void applyVolume(Player player)
    {
        if (player != null)
        {
            try
            {
                // If the player offers no VolumeControl, getControl gives null and the resulting
                // exception is caught, leaving the volume unchanged.
                VolumeControl vc = (VolumeControl) player
                        .getControl("javax.microedition.media.control.VolumeControl");
                vc.setLevel(volume);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
