/*
 * Checks whether a channel's value range, after the y scale and translation of a 4x4 transform,
 * stays within clip space from -1 to 1.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import ru.ixrevia.common.cardiogram.gl.series.Series;

public class VisibilityChecker {
    public VisibilityChecker() {

    }

    Series series;

    /**
     * setSeries must come first. Index 5 is the y scale and 13 the y shift; scale 0.5 on -1 to 1
     * gives -0.5 to 0.5, which is visible.
     */
    public boolean isVisible(int seriesIdx, float[] transform) {
        float aBottom = series.getMinValue(seriesIdx);
        float aTop = series.getMaxValue(seriesIdx);
        float bottom = transform[5] * aBottom + transform[13];
        float top = transform[5] * aTop + transform[13];
        return !(top > 1) && !(bottom < -1);
    }

    public void setSeries(Series series) {
        this.series = series;
    }
}
