/*
 * Derives axis parameters from a configured Cardiogram; the tight and loose variants differ only
 * in the padding subtracted from top to get bottom.
 */
package ru.ixrevia.common.cardiogram.gl.series;

public class SeriesRange {
    public float top;
    public float bottom;
    public float offset;
    public float step;
    public float pixelRatio;
    public float zoom = 1f;
    public int width;
    public float scale;

    public void updateTight(Cardiogram source, boolean forPrint) {
        // The int field takes the pixel width; the local float that shadows it is the visible
        // width in world units.
        width = source.getWidth();
        float width = source.getVisibleWidth();
        scale = width;
        float stepLength = forPrint
                ? 0.5f
                : 1.0f;
        float maxLabelStep = 2;
        // Example: visible width 10.8 gives min(2, 1.08) = 1.08, which is then raised to at least
        // 1 on screen or 0.5 for print.
        step = Math.min(maxLabelStep, width * 0.1f);
        step = Math.max(step, stepLength);

        float simpleOffset = forPrint
                ? 0f
                : 0.3f;
        offset = simpleOffset;
        top = scale;
        float padding = 0.1f * scale;
        float padding_min = 1f;
        float padding_max = 1.5f;
        // Padding is 10% of scale clamped to between 1 and 1.5: scale 10.8 gives bottom 9.72.
        bottom = scale - clamp(padding, padding_min, padding_max);
        pixelRatio = source.getStepWidth();
    }

    public void updateLoose(Cardiogram source, boolean forPrint) {
        width = source.getWidth();
        float width = source.getVisibleWidth();
        scale = width;
        float stepLength = forPrint
                ? 0.5f
                : 1.0f;
        float maxLabelStep = 2;
        step = Math.min(maxLabelStep, width * 0.1f);
        step = Math.max(step, stepLength);

        float simpleOffset = forPrint
                ? 0f
                : 0.3f;
        offset = simpleOffset;
        top = scale;
        float padding = 0.15f * scale;
        float padding_min = 1f;
        float padding_max = 2f;
        // Padding is 15% of scale clamped to between 1 and 2: scale 10.8 gives bottom 9.18.
        bottom = scale - clamp(padding, padding_min, padding_max);
        pixelRatio = source.getStepWidth();
    }

    public int getOffsetPixels() {
        // Offset divided by the per-sample step and truncated: 0.3 / 0.005 gives 60.
        float off = offset / pixelRatio;
        return (int) off;
    }

    float clamp(float src, float min, float max) {
        if (src < min) return min;
        if (src > max) return max;
        return src;
    }
}
