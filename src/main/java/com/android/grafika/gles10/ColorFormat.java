package com.android.grafika.gles10;

/**
 * Minimum channel sizes requested from EGL. NONE adds no size attribute.
 */
public enum ColorFormat {
    NONE(0, 0, 0, 0),
    RGB_444(4, 4, 4, 0);

    public final int redSize;
    public final int greenSize;
    public final int blueSize;
    public final int alphaSize;

    ColorFormat(int redSize, int greenSize, int blueSize, int alphaSize) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
    }
}
