package ru.ixrevia.common.cardiogram.gl;

/**
 * Told once, on the main thread, when the first frame with cardiogram data has been drawn.
 */
public interface OnDrawingStartedListener {
    void onDrawingStarted();
}
