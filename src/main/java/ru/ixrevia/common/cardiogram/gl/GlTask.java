package ru.ixrevia.common.cardiogram.gl;

import com.android.grafika.gles10.GLException;

/**
 * One-time work that needs the GL context (loading a program, building buffers). The renderer
 * runs pending tasks on the render thread before drawing.
 */
public interface GlTask {
    void run() throws GLException;
}
