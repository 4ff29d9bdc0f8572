/*
 * Turns elapsed frame time into a number of samples to pull from a StreamBuffer and appends them
 * to the SampleWindow it returns. lastTime records how far playback has advanced. Each advance
 * reads (time - lastTime) / sampleInterval samples, at most 100, then moves lastTime by the number
 * of samples actually read. startRendering sets state 1; an empty read or pauseRendering while in
 * state 1 moves it to 2, which stops reading until more than 50 units are buffered. While firstRun
 * holds, buffered data beyond 80 is drained faster to catch up.
 */
package ru.ixrevia.common.cardiogram;

import ru.ixrevia.common.buffer.ReadBatch;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.gl.FrameStats;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;

public class SweepCalculator {
    public final StreamBuffer dataSource;
    private final SampleWindow sampleQueue;
    private final ReadBatch buffer;
    private int state = 0;
    private final FrameStats renderer;
    private long lastTime;
    double sampleInterval;
    private boolean firstRun = true;

    public SweepCalculator(StreamBuffer dataSource, FrameStats renderer) {
        this.dataSource = dataSource;
        this.renderer = renderer;
        int initialSize = 100;
        buffer = new ReadBatch(dataSource.getOwner().getProcessor(), initialSize);
        sampleQueue = new SampleWindow(dataSource.getOwner(), initialSize);
        sampleInterval = sampleQueue.nanosPerSample;
    }

    /**
     * Reads extra samples while more than 80 are buffered: the excess is added to count, capped at
     * 100 and at what is available. lastTime is moved back by the added samples so that the later
     * advance by samples read lands on the current time. Example: count 10, buffered 95 gives
     * overSize 15 and size 25. lastTime moves back 15 intervals, and later forward 25 intervals, a
     * net 10. firstRun clears only once the buffer is at or below 80 and still has data.
     */
    private int adjustCount(int count, long time) {
        int cacheSize = dataSource.getBufferedTime();
        final int minQueueSize = 80;
        final int maxQueueSize = 100;
        if (cacheSize > minQueueSize) {
            final int overSize = cacheSize - minQueueSize;
            int size = count + overSize;
            size = Math.min(size > maxQueueSize ? maxQueueSize : size, dataSource.getAvailable());
            final int change = size - count;
            if (change > 0) {
                // сдвигаем нулевое время
                lastTime = (long) (lastTime - change * sampleInterval);
            }
            count = size;
        } else {
            if (dataSource.getAvailable() > 0) {
                firstRun = false;
            }
        }
        return count;
    }

    public void reset() {
        dataSource.clear();
    }

    /**
     * Fixed at the same 100 that advance uses as its per-call read cap.
     */
    public int bufferSize() {
        return 100;
    }


    public SampleWindow advance(long time) {
        // The first call, or a time that does not move forward, only re-anchors lastTime and reads
        // nothing.
        if (lastTime == 0 || time <= lastTime) {
            lastTime = time;
            sampleQueue.advanceWindow();
            return sampleQueue;
        }
        // The division truncates. The leftover fraction of a sample is kept because lastTime moves
        // only by whole samples read.
        int count = (int) ((time - lastTime) / sampleInterval);
        switch (state) {
            case 2:
                // stalled: resume once enough data is buffered again
                if (dataSource.getBufferedTime() > 50) {
                    sampleQueue.pendingEvent = true;
                    state = 0;
                }
                lastTime = time;
                sampleQueue.advanceWindow();
                return sampleQueue;
            default:
                if (count <= 0) {
                    sampleQueue.advanceWindow();
                    return sampleQueue;
                }
                if (firstRun) {
                    count = adjustCount(count, time);
                }
                if (count > 100) {
                    count = 100;
                }
                int available;
                // The renderer's timers bracket the buffer read and the window fill separately.
                renderer.startGet();
                dataSource.read(count, buffer);
                renderer.endGet();
                renderer.startFill();
                available = buffer.count;
                // Nothing was read: a rendering sweep stalls, and lastTime jumps to now so the gap
                // is not replayed as a burst later.
                if (available == 0) {
                    if (state == 1) {
                        state = 2;
                    }
                    lastTime = time;
                    sampleQueue.advanceWindow();
                    renderer.endFill();
                    return sampleQueue;
                } else {
                    lastTime = (long) (lastTime + (available * sampleInterval));
                    sampleQueue.append(buffer);
                }
                renderer.endFill();
                break;
        }
        return sampleQueue;
    }


    public void pauseRendering() {
        if (state == 1) {
            state = 2;
        }
    }

    public void startRendering() {
        state = 1;
    }

    /**
     * Sets how many samples the window holds before it wraps.
     */
    public void addSamples(int count) {
        this.sampleQueue.setWrapLength(count);
    }

    public void tick(long l) {
        advance(l);
    }
}
