/*
 * Buffers press and release events with their coordinates in a fixed 200-slot circular queue, and
 * every public method is synchronized on the queue. press and release tag events 0 and 1 unless
 * their enable flags are off, enqueue stores them, and poll copies the oldest into the public
 * value, x and y fields before moving on. When the read and write indexes are equal the queue is
 * either empty or full, and hasEvents tells the two apart.
 */
package game.ui;

public final class EventQueue
{
    public int x;
    public int y;
    public byte value;
    public boolean pressEnabled;
    public boolean releaseEnabled;
    public boolean hasEvents;
    
    private short readIndex;
    private short writeIndex;
    /**
     * Holds two ints per slot, x at 2i and y at 2i+1, so slot 3 uses data[6] and data[7].
     */
    private int[] data;
    private byte[] types;
    
    public EventQueue()
    {
        this.pressEnabled = true;
        this.releaseEnabled = true;
        this.hasEvents = false;
        this.allocate(200);
    }
    /**
     * 清空事件队列
     */
    public synchronized void reset()
    {
        // Moving the read index up to the write index discards unread events without erasing them.
        this.readIndex = this.writeIndex;
        this.hasEvents = false;
    }
    private void allocate(final int size)
    {
        this.writeIndex = 0;
        this.readIndex = 0;
        this.types = new byte[size];
        this.data = new int[size << 1];
        this.hasEvents = false;
    }
    public synchronized int poll()
    {
        if (!this.hasEvents)
        {
            // Returning -1 keeps an empty queue distinct from the event types 0 and 1.
            return -1;
        }
        this.value = this.types[this.readIndex];
        this.x = this.data[this.readIndex << 1];
        this.y = this.data[(this.readIndex << 1) + 1];
        this.advanceRead();
        return this.value;
    }
    public synchronized void press(final int x, final int y)
    {
        if (!this.pressEnabled)
        {
            return;
        }
        this.enqueue((byte) 0, x, y);
    }
    public synchronized void release(final int x, final int y)
    {
        if (!this.releaseEnabled)
        {
            return;
        }
        this.enqueue((byte) 1, x, y);
    }
    
    /**
     * 添加事件到事件队列中
     */
    private void enqueue(final byte type, final int x, final int y)
    {
        // A full queue keeps its unread events and drops the new one.
        if (this.hasEvents && this.readIndex == this.writeIndex)
        {
            return;
        }
        this.types[this.writeIndex] = type;
        this.data[this.writeIndex << 1] = x;
        this.data[(this.writeIndex << 1) + 1] = y;
        
        this.writeIndex++;
        if (this.writeIndex == this.types.length)
        {
            this.writeIndex = 0;
        }
        this.hasEvents = true;
    }
    /**
     * 删除队列头部的事件
     */
    private void advanceRead()
    {
        this.readIndex++;
        if (this.readIndex == this.types.length)
        {
            this.readIndex = 0;
        }
        // Once the read index reaches the write index, every stored event has been read.
        this.hasEvents = (this.readIndex != this.writeIndex);
    }
}
