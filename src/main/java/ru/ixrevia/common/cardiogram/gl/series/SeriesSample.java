/*
 * A lead's vertical band, stored as a center plus offsets to its top and bottom; the matrix shifts
 * the trace by center, and screenMin and screenMax hold the band edges in clip space.
 */
package ru.ixrevia.common.cardiogram.gl.series;

import android.opengl.Matrix;

public class SeriesSample {
    public final float[] matrix;
    public float minOffset;
    public float maxOffset;
    public float center;
    public float screenMin;
    public float screenMax;
    private float initialMin;
    private float initialMax;

    public SeriesSample(float minOffset, float maxOffset) {
        this.minOffset = minOffset;
        this.maxOffset = maxOffset;
        this.matrix = new float[16];

        initialMin = minOffset;
        initialMax = maxOffset;
    }

    public float getMin() {
        return center + minOffset;
    }

    public void updateMatrix(float[] projection) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0, center, 0f);
        screenMax = getMax() * projection[5] + projection[13];
        screenMin = getMin() * projection[5] + projection[13];
    }

    public void setRange(float max, float min) {
        // Example: setRange(0, -10.8) gives center -5.4 and offsets 5.4 and -5.4.
        center = (max + min) / 2;
        maxOffset = max - center;
        minOffset = min - center;
    }

    public float getSpan() {
        return maxOffset - minOffset;
    }

    public void setMax(float max) {
        // Moves the band so its top is at max while keeping its span.
        center = max - maxOffset;
    }

    public float getMax() {
        return center + maxOffset;
    }
}
