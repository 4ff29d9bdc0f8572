package ru.ixrevia.common.cardiogram.gl.model;

/**
 * Colours of the GL cardiogram (RGB, 0..1) and the quality preset it is drawn with.
 */
public class Theme {

    public enum ThemeKind {
        /**
         * ECG paper look: grey grid on white, dark trace.
         */
        Gray
    }

    /**
     * Trace and dot colour.
     */
    public final float[] traceColor;
    /**
     * Grid tick colour.
     */
    public final float[] gridColor;
    /**
     * Colour of the label ticks (the zero line of each lead).
     */
    public final float[] labelColor;
    /**
     * Colour of the line separating the leads.
     */
    public final float[] separatorColor;
    /**
     * Clear colour.
     */
    public final float[] backgroundColor;
    /**
     * Preset index, see Preset.forIndex.
     */
    public final int mode;

    private Theme(float[] traceColor, float[] gridColor, float[] labelColor, float[] separatorColor,
                  float[] backgroundColor, int mode) {
        this.traceColor = traceColor;
        this.gridColor = gridColor;
        this.labelColor = labelColor;
        this.separatorColor = separatorColor;
        this.backgroundColor = backgroundColor;
        this.mode = mode;
    }

    public static Theme forTheme(ThemeKind kind, int mode) {
        switch (kind) {
            case Gray:
            default:
                return new Theme(
                        new float[]{0.1f, 0.1f, 0.1f},
                        new float[]{0.75f, 0.75f, 0.75f},
                        new float[]{0.55f, 0.55f, 0.55f},
                        new float[]{0.4f, 0.4f, 0.4f},
                        new float[]{1f, 1f, 1f},
                        mode);
        }
    }
}
