/*
 * Mutable pair of floats; multiply and scale change this instance in place and return it, so
 * keeping the original needs a copy from the copying constructor first.
 */
package ru.ixrevia.common.cardiogram.gl.model;

public class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 other) {
        this(other.x, other.y);
    }

    /**
     * Component-wise product.
     */
    public Vector2 multiply(Vector2 other) {
        x *= other.x;
        y *= other.y;
        return this;
    }

    /**
     * Scales each axis on its own: (2, 3) scaled by (0.5, 2) becomes (1, 6).
     */
    public Vector2 scale(float sx, float sy) {
        x *= sx;
        y *= sy;
        return this;
    }
}
