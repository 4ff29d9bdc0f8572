package ru.ixrevia.common.cardiogram.gl.model;

import android.opengl.GLES20;

/**
 * How the trace is drawn at one quality level (index = GlConfig.lod: Best, Good, Simple, Low,
 * Special, Unknown).
 */
public class Preset {
    private static final Preset[] presets = {
            // Best: thick anti-aliased strip, _kaa shader
            new Preset(StripIndices.THICK_LINE, GLES20.GL_TRIANGLE_STRIP, true, 1.0f),
            // Good: thick anti-aliased strip
            new Preset(StripIndices.THICK_LINE, GLES20.GL_TRIANGLE_STRIP, false, 1.0f),
            // Simple: thick strip, mitres at every joint
            new Preset(StripIndices.THICK_LINE, GLES20.GL_TRIANGLE_STRIP, false, 0f),
            // Low: plain line strip
            new Preset(StripIndices.LINE, GLES20.GL_LINE_STRIP, false, 0f),
            // Special: thick strip with the _kaa shader, mitres at every joint
            new Preset(StripIndices.THICK_LINE, GLES20.GL_TRIANGLE_STRIP, true, 0f),
            // Unknown: the default until a failure is known
            new Preset(StripIndices.THICK_LINE, GLES20.GL_TRIANGLE_STRIP, false, 1.0f),
    };

    public final StripIndices layout;
    /**
     * The GL primitive mode passed to glDrawElements.
     */
    public final int primitiveMode;
    /**
     * Selects the _kaa fragment shader.
     */
    public final boolean kaaShader;
    /**
     * Mitre limit of SegmentedPolyline: joints whose normals sum projects below it get no mitre.
     */
    public final float miterLimit;

    private Preset(StripIndices layout, int primitiveMode, boolean kaaShader, float miterLimit) {
        this.layout = layout;
        this.primitiveMode = primitiveMode;
        this.kaaShader = kaaShader;
        this.miterLimit = miterLimit;
    }

    /**
     * Indices outside 0..5 get the default (Unknown).
     */
    public static Preset forIndex(int index) {
        if (index < 0 || index >= presets.length) {
            return presets[presets.length - 1];
        }
        return presets[index];
    }
}
