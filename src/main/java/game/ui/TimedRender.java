/*
 * Plays an Animation frame set timed from its first paint. The first paintFrames call records
 * startTime, and later calls pass the elapsed milliseconds to the painter's update and paint. A
 * result of -1 makes isFinished true. With loop set, reset clears startTime and sets result to 0,
 * so the next paint starts again from zero.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public final class TimedRender
{
    /**
     * Marks startTime as not yet recorded.
     */
    public static int UNSET = -1;
    
    private long startTime;
    
    public Animation painter;
    public int result;
    public TimedRender(final Animation painter)
    {
        this.painter = painter;
        this.startTime = UNSET;
    }
    /**
     * A frame set of -1 draws nothing and returns -1.
     */
    public final int paint(final Graphics g, final int frameSet, final long time, final int x, final int y, final boolean loop) {
        if (frameSet != -1) {
            return this.paintFrames(g, frameSet, time, x, y, 0, loop);
        }
        return -1;
    }
    public final int paintFrames(final Graphics g, final int frameSet, long time, final int x, final int y, final int properties, final boolean loop) {
        // If start time is unset, set it to the current time.
        if (this.startTime == UNSET) {
            this.startTime = time;
        }
        this.painter.update(frameSet, time - this.startTime, loop);
        this.result = this.painter.paint(g, frameSet, time - this.startTime, x, y, properties, loop);
        if (this.result == -1 && loop) {
            this.reset();
        }
        return this.result;
    }
    public final void reset() {
        this.startTime = UNSET;
        this.result = 0;
    }
    public final boolean isFinished() {
        if (this.result == -1) {
            return true;
        }
        return false;
    }
}
