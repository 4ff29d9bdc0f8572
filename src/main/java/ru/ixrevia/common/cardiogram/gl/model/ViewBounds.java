package ru.ixrevia.common.cardiogram.gl.model;

import ru.ixrevia.common.cardiogram.gl.series.SeriesRange;

/**
 * The u_fader uniform: the erase band in front of the sweep cursor, where the previous sweep is
 * hidden and then fades back in. Six floats, in series x units:
 * [0] cursor x, [1] gap after the cursor, [2] fade length of the trace, [3] 1 while sweeping
 * (0 while scrolling: nothing fades), [4] fade length of the feature marks, [5] width of one
 * sample (points up to this far past the cursor belong to the current sweep).
 * base holds the band without a cursor and switched off; current follows the cursor.
 */
public class ViewBounds {
    public final float[] base = new float[6];
    public final float[] current = new float[6];
    private float step;

    public ViewBounds() {
    }

    /**
     * time gives the gap (its offset), the trace fade (its padding) and the sample width; value
     * gives the fade of the feature marks (its padding).
     */
    public void setBounds(SeriesRange time, SeriesRange value) {
        step = time.pixelRatio;
        base[0] = 0;
        base[1] = time.offset;
        base[2] = time.top - time.bottom;
        base[3] = 0;
        base[4] = value.top - value.bottom;
        base[5] = time.pixelRatio;
        System.arraycopy(base, 0, current, 0, base.length);
    }

    /**
     * cursor is the ring slot of the newest sample.
     */
    public void setOffset(int cursor, boolean scrolling) {
        System.arraycopy(base, 0, current, 0, base.length);
        current[0] = cursor * step;
        current[3] = scrolling ? 0 : 1;
    }
}
