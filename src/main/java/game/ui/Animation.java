package game.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The frame sets of an .ajo animation file. The art of the frames is missing: the files hold each
 * set's frame size and frame durations, and the frames are blank. From the given offset: the set
 * count (byte), then per set the frame width and height (shorts), the frame count (byte) and each
 * frame's duration in ms (shorts).
 */
public final class Animation
{
    private short[][] sizes;
    private short[][] durations;
    private int frame;
    private boolean finished;

    /** The game passes true as the last argument wherever it loads an animation. */
    public Animation(byte[] data, int offset, boolean keep)
    {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            int count = in.readUnsignedByte();
            sizes = new short[count][2];
            durations = new short[count][];
            for (int set = 0; set < count; set++) {
                for (int i = 0; i < 2; i++) {
                    sizes[set][i] = in.readShort();
                }
                durations[set] = new short[in.readUnsignedByte()];
                for (int i = 0; i < durations[set].length; i++) {
                    durations[set][i] = in.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the frame shown ms after the set started. A looping set starts over; a set played once
     * stays on its last frame when its time is over, and is then finished.
     */
    public void update(int set, long ms, boolean loop)
    {
        short[] times = durations[set];
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        finished = !loop && ms >= total;
        if (loop && total > 0) {
            ms %= total;
        }
        frame = 0;
        while (frame < times.length - 1 && ms >= times[frame]) {
            ms -= times[frame];
            frame++;
        }
    }

    /**
     * Draws the frame of the set at ms at x, y, and returns its index, or -1 when a set played
     * once has finished. The frames are blank, so nothing shows.
     */
    public int paint(Graphics g, int set, long ms, int x, int y, int props, boolean loop)
    {
        update(set, ms, loop);
        return finished ? -1 : frame;
    }

    public int getFrameWidth(int set)
    {
        return sizes[set][0];
    }

    public int getFrameHeight(int set)
    {
        return sizes[set][1];
    }
}
