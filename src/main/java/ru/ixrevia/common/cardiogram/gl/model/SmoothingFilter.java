package ru.ixrevia.common.cardiogram.gl.model;

/**
 * Edge smoothing of round point sprites. coefficients go to u_visibility_threshold: [0] is the
 * radius (0..1 of the sprite) where the edge starts to fade, [1] the width of the fade, about one
 * pixel of the drawn size.
 */
public class SmoothingFilter {
    public final float[] coefficients = new float[2];
    private final float size;

    /**
     * size: sprite size in pixels at zoom 1.
     */
    public SmoothingFilter(float size) {
        this.size = size;
        update(1f, 1f);
    }

    /**
     * zoomMod scales the sprite size; k is the fade width in pixels.
     */
    public void update(float zoomMod, float k) {
        float drawn = size * zoomMod;
        float fade = drawn > 0 ? Math.min(1f, 2f * k / drawn) : 1f;
        coefficients[0] = 1f - fade;
        coefficients[1] = fade;
    }
}
