/*
 * Keeps the largest signed difference between each lead and the one before it in the given order,
 * comparing sample by sample. The value builds up across collect calls until reset, so one window
 * can span several chunks.
 */
package ru.ixrevia.common.storage.pdfexport.scale;

import app.dongle.signal.Lead;
import app.dongle.signal.Signal;

/**
 * Отслеживает максимальную разность между соседними отведениями
 */
public class MaxDeltaTracker {

    private float maxDelta = 0f;
    private float[][] samples;
    private final Lead[] leads;

    public MaxDeltaTracker(Lead[] leads) {
        this.leads = leads;
    }

    public void collect(Signal sampleData) {
        int length = sampleData.length();
        // The buffer is sized from the first chunk and reused for every later one.
        if (samples == null) {
            this.samples = new float[leads.length][length];
        }

        int i = 0;
        while (i < leads.length) {
            sampleData.getFloats(leads[i], samples[i]);
            i++;
        }

        updateMaxDelta(samples);
    }

    /**
     * Only cur minus prev is taken, so negative differences are ignored, and since maxDelta starts
     * at 0 the result is never negative. Example: lead0 [1, 5] and lead1 [4, 2] give 3 and -3, so
     * 3. With a single lead it stays 0.
     */
    public void updateMaxDelta(float[][] samples) {
        int pointCount = samples[0].length;
        int leadCount = samples.length;
        for (int i = 1; i < leadCount; i++) {
            float[] cur = samples[i];
            float[] prev = samples[i - 1];
            for (int j = 0; j < pointCount; j++) {
                float d = cur[j] - prev[j];
                if (d > maxDelta) maxDelta = d;
            }
        }
    }

    public float getMaxDelta() {
        return this.maxDelta;
    }

    /**
     * Clears only the maximum; the sample buffer is kept.
     */
    public void reset() {
        this.maxDelta = 0f;
    }


}
