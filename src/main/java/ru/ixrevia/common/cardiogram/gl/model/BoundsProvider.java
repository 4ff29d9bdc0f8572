/*
 * Abstract source of a rectangle, supplied by subclasses through getBounds.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import android.graphics.Rect;

public abstract class BoundsProvider {
    public abstract Rect getBounds();
}
