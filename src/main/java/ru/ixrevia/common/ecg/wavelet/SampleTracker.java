/*
 * Collects samples into a fixed window, runs the detector on each full window, keeps the events
 * inside a band of positions, then slides the window on. Both constructors make limit equal
 * startThreshold + advance, so the band kept in one window starts exactly where the previous
 * window's band ended. push drives this cycle, and reset starts again with a first window.
 */
package ru.ixrevia.common.ecg.wavelet;

import java.util.ArrayList;

public class SampleTracker implements Tracker {

    /**
     * If assigned, receives a copy of each full window just before the window slides.
     */
    public SampleBuffer buffer;
    private ArrayList<Event> events = new ArrayList<>();
    private final QrsDetector normalizer;
    private final int windowSize;
    private final double rate;

    /**
     * The first window keeps events from position 0; later windows keep them only from
     * startThreshold, as earlier positions fell inside the previous band.
     */
    private boolean firstBlock;

    private double fraction;
    private double pending;
    private int stride;
    private int offsetBlocks;
    private int startThreshold;
    private int stepBlocks;
    private int overlap;
    private int hop;
    private int advance;
    private int tailSize;
    private int frames;
    private int limit;
    private SampleBuffer bufferCopy;


    /**
     * blockCount 10, offset 2, size 6 and step 2 give a 100-sample window, startThreshold 20,
     * overlap 20, advance 60 and limit 80.
     */
    public SampleTracker(
            double rate,
            int blockCount,
            int offset,
            int size,
            int step,
            float threshold) {

        this.rate = rate;
        frames = size + offset + step;
        this.windowSize = frames * blockCount;
        this.pending = windowSize / rate;

        firstBlock = true;

        stride = blockCount;
        offsetBlocks = offset;
        startThreshold = stride * offsetBlocks;
        stepBlocks = step;
        overlap = stride * stepBlocks;
        hop = startThreshold + overlap;
        advance = windowSize - hop;

        tailSize = windowSize - hop;
        limit = windowSize - overlap;

        bufferCopy = new SampleBuffer(windowSize);

        normalizer = new QrsDetector(
                threshold,
                windowSize,
                rate);
    }

    /**
     * frames 4 and size 250 give a 1000-sample window. With shift, hop 500 yields overlap 200,
     * startThreshold 300, advance 500 and limit 800. Without it, offset 400 yields startThreshold
     * 160, overlap 240, advance 600 and limit 760.
     */
    public SampleTracker(double rate, int frames, int offset, int size, boolean shift) {

        this.rate = rate;
        this.frames = frames;
        this.windowSize = frames * size;
        this.pending = windowSize / rate;
        this.fraction = offset / (double)windowSize;

        firstBlock = true;

        stride = size;
        hop = offset;

        if (shift) {
            fraction = 0.5;
            hop = (int)(windowSize * 0.5);
            overlap = (int)(hop * 0.4);
            startThreshold = hop - overlap;
            tailSize = windowSize - hop;
        }
        else {
            startThreshold = (int)(hop * 0.4);
            overlap = hop - startThreshold;
            tailSize = windowSize - hop;
        }

        advance = windowSize - hop;

        // These use integer division: overlap 200 with stride 250 gives 0 blocks.
        offsetBlocks = startThreshold / stride;
        stepBlocks = overlap / stride;
        limit = windowSize - overlap;
        bufferCopy = new SampleBuffer(windowSize);

        normalizer = new QrsDetector(
                windowSize,
                rate);
    }


    @Override
    public void reset() {
        bufferCopy.clear();
        events.clear();
        firstBlock = true;
    }

    @Override
    public SampleBuffer getBuffer() {
        return bufferCopy;
    }

    /**
     * Positions are mirrored as windowSize - position - 1, so 0 becomes 999 in a 1000-sample
     * window; only the latest full window's events are held.
     */
    @Override
    public ArrayList<Event> getEvents() {

        ArrayList<Event> result = new ArrayList<>();

        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            int reversePosition = windowSize - event.position - 1;
            result.add(new Event(reversePosition, event.level));
        }
        return result;
    }

    @Override
    public int getRemaining() {
        return windowSize - bufferCopy.writePos;
    }

    /**
     * Returns 0 until the window fills, then the number of samples dropped. In the 1000-sample
     * shift case, the first window keeps 0..799 and drops 500, so the next window keeps 300..799,
     * which are stream positions 800..1299.
     */
    @Override
    public int push(double value) {

        bufferCopy.add(value);

        if (bufferCopy.size() >= windowSize) {

            events.clear();

            int[][] rawEvents = normalizer.detectIntervals(bufferCopy.samples);

            int intervalCount = normalizer.getIntervalCount();

            // A null detector result keeps no events, but the window still slides.
            if (rawEvents != null) {
                int[][] segments = normalizer.buildSegments(bufferCopy.samples, rawEvents, intervalCount);
                int segmentCount = normalizer.getOutputLength();

                if (firstBlock) {
                    for (int i = 0; i < segmentCount; i++) {
                        if (segments[i][0] < limit) {
                            events.add(new Event(segments[i][0], EcgAnnotation.fromCode(segments[i][1])));
                        }
                    }
                    firstBlock = false;
                }
                else {
                    for (int i = 0; i < segmentCount; i++) {
                        if (segments[i][0] >= startThreshold && segments[i][0] < limit) {
                            events.add(new Event(segments[i][0], EcgAnnotation.fromCode(segments[i][1])));
                        }
                    }
                }
            }

            if (buffer != null) {
                buffer.copyFrom(bufferCopy);
            }
            bufferCopy.discardFirst(advance);
            return advance;

        }
        return 0;
    }

    @Override
    public int getStep() {
        return stepBlocks;
    }

    /**
     * With a 1000-sample window and advance 500, writePos 200 gives 800 and writePos 600 gives
     * 900.
     */
    @Override
    public int getPending() {

        if (bufferCopy.writePos < advance) {
            return windowSize - bufferCopy.writePos;
        }
        else {
            return windowSize - bufferCopy.writePos + advance;
        }
    }

    @Override
    public int getOffset() {
        return offsetBlocks;
    }

    @Override
    public int getFrames() {
        return frames;
    }
}
