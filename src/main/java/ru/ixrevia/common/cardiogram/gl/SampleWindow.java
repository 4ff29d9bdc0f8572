package ru.ixrevia.common.cardiogram.gl;

import app.channel.ChannelState;
import ru.ixrevia.common.buffer.ReadBatch;

/**
 * The samples one frame takes from the stream, placed on the sweep ring. Sample n (counted from
 * the last setWrapLength) sits in ring slot n % wrapLength + 1: slots run 1..wrapLength, slot 0
 * is the renderers' copy of the wrap point.
 */
public class SampleWindow {
    /**
     * Duration of one sample, compared with the frame clock.
     */
    public final double nanosPerSample;
    /**
     * Set when a data stall ended; the renderer reports it and clears it.
     */
    public boolean pendingEvent;
    /**
     * New samples in this frame.
     */
    public int sampleCount;
    /**
     * [channel][i], the first sampleCount entries are valid.
     */
    public float[][] samples;
    /**
     * Tag of each new sample: null, one EcgAnnotation or RsPeakType, or a List of them.
     */
    public Object[] annotations;
    /**
     * The same row as annotations.
     */
    public Object[] anns;
    /**
     * Ring slot of the first new sample.
     */
    public int startIndex;
    /**
     * Sample number of the first new sample.
     */
    public int startSample;
    /**
     * Ring slot of the newest sample (0 before any).
     */
    public int writePos;
    /**
     * Samples placed since the last setWrapLength.
     */
    public int totalSamples;
    public int wrapLength;
    /**
     * This frame's samples crossed the start of a new sweep.
     */
    public boolean wrapped;
    /**
     * The first sweep is not finished: nothing of an older sweep is on screen.
     */
    public boolean fresh = true;

    public SampleWindow(ChannelState owner, int capacity) {
        nanosPerSample = 1e9 / owner.getFirstLead().getRate();
        samples = new float[owner.getOutputLeads().length][capacity];
        annotations = new Object[capacity];
        anns = annotations;
        wrapLength = 1;
    }

    /**
     * A frame without new samples.
     */
    public void advanceWindow() {
        sampleCount = 0;
        wrapped = false;
        // An empty window starts after the newest sample, so a renderer that rewrites the point
        // before the window rewrites the newest one unchanged.
        startSample = totalSamples;
        startIndex = writePos % wrapLength + 1;
    }

    /**
     * Takes the batch's samples as this frame's window.
     */
    public void append(ReadBatch batch) {
        int count = batch.count;
        if (samples[0].length < count) {
            samples = new float[samples.length][count];
            annotations = new Object[count];
            anns = annotations;
        }
        for (int ch = 0; ch < samples.length; ch++) {
            System.arraycopy(batch.data[ch], 0, samples[ch], 0, count);
        }
        System.arraycopy(batch.tags, 0, annotations, 0, count);

        startSample = totalSamples;
        startIndex = totalSamples % wrapLength + 1;
        totalSamples += count;
        sampleCount = count;
        writePos = (totalSamples - 1) % wrapLength + 1;
        int sweepBefore = startSample == 0 ? 0 : (startSample - 1) / wrapLength;
        wrapped = (totalSamples - 1) / wrapLength > sweepBefore;
        fresh = totalSamples <= wrapLength;
    }

    /**
     * Starts a new sweep ring of the given length (the cardiogram's width in samples).
     */
    public void setWrapLength(int length) {
        wrapLength = Math.max(1, length);
        totalSamples = 0;
        startSample = 0;
        startIndex = 1;
        writePos = 0;
        sampleCount = 0;
        wrapped = false;
        fresh = true;
    }
}
