/*
 * Holds a list of items, a capacity of 5, and start and end times set to 0.
 */
package app;

import java.util.ArrayList;

public final class TimingBuffer {
    public final ArrayList items;

    public long startTime;

    public long endTime;

    public final int capacity;

    public TimingBuffer() {
        this.items = new ArrayList();
        this.capacity = 5;
        this.startTime = 0L;
        this.endTime = 0L;
    }
}
