package ru.ixrevia.common.cardiogram;

/**
 * Which view ActiveResearchJoinedViews builds: the OpenGL one or the Canvas one.
 */
public enum DrawingMode {
    GlDrawing,
    RegularDrawing
}
