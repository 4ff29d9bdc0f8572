/*
 * Contract for renderers that write a sample window into given vertex buffers and report their
 * per-point vertex layout.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import com.android.grafika.gles10.GLException;

import ru.ixrevia.common.cardiogram.gl.SampleWindow;

public interface DataRenderer {
    void draw(int[] vbos, SampleWindow window) throws GLException;
    int getVerticesPerPoint();
    float[] createValues();
    int getFloatsPerPoint();
}
