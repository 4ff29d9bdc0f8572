/*
 * Draws one point per visible lead at the trace's current write position, marking the newest
 * sample. setData takes the scale factors and theme from the cardiogram, and update reads the
 * latest window to set the shared x and each lead's y. draw packs these into a client-side float
 * buffer and issues one GL_POINTS call per shown lead, each with that lead's matrix. Nothing is
 * drawn until the shared dot program has loaded, and getChildren hands that program out as a
 * pending task until then.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.model.MatrixSet;
import ru.ixrevia.common.cardiogram.gl.model.SmoothingFilter;
import ru.ixrevia.common.cardiogram.gl.model.Theme;
import ru.ixrevia.common.cardiogram.gl.program.MainDotProgram;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

public class DotRenderer {

    /**
     * Last scaled sample of each lead. It becomes the dot's y, and it is the reference for the
     * delta when a window holds a single sample.
     */
    private float[] previousValues;
    private float[] deltas;
    private int count;
    private Theme model;

    private MainDotProgram dotShader;
    private FloatBuffer buffer;
    private float xScale;
    private float xp;
    private float yScale;
    private float[] vertexData;
    private float dotSize;
    private SmoothingFilter dotShape;

    public DotRenderer(ProgramCache programCache) {
        this.dotShader = programCache.get(MainDotProgram.class, MainDotProgram::new);
    }

    public void setData(Cardiogram data, Theme model) {
        this.count = data.getLeads().length;
        // The arrays and the direct buffer are created on the first call only and are reused
        // afterwards.
        if (previousValues == null) {
            this.vertexData = new float[count * 3];
            buffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            previousValues = new float[count];
            deltas = new float[count];
        }
        this.model = model;
        this.xScale = data.getStepWidth();
        this.yScale = data.getVoltageUnit();
        // Base dot size of 8 density-independent pixels, so a density of 2 gives 16.
        dotSize = 8f * data.getMetrics().density;
        dotShape = new SmoothingFilter(dotSize);
        buffer.position(0);
        buffer.put(vertexData);
    }

    public void draw(MatrixSet matrices, boolean[] shown, float controlZoom) throws GLException {
        if (!dotShader.isLoaded())
            return;

        GlUtils.checkGlError("main dot draw start");

        // Dot size grows with the square root of zoom: a zoom of 4 gives sizeMod 2 and doubles the
        // dot.
        float sizeMod = (float) Math.pow(controlZoom, 0.5);
        dotShape.update(sizeMod, 1);

        fillVertices(sizeMod);
        dotShader.draw(dotShape, model.traceColor);
        // The vertices are copied and the buffer is rewound, because glVertexAttribPointer reads a
        // client-side array from the buffer's position. The stride is 12 bytes, three floats.
        buffer.position(0);
        buffer.put(vertexData);
        buffer.position(0);
        GLES20.glVertexAttribPointer(dotShader.positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, buffer);
        GlUtils.checkGlError("main dot bind");

        // Each shown lead sets its own matrix uniform and draws only its own vertex, index i.
        for (int i = 0; i < count; i++) {
            if (!shown[i])
                continue;
            matrices.matrices[0].setUniform(dotShader.mvpMatrixLocation, i);
            GLES20.glDrawArrays(GLES20.GL_POINTS, i, 1);
        }
        GlUtils.checkGlError("main dot draw end");

        dotShader.disable();
    }

    public Collection<? extends GlTask> getChildren() {
        List<GlTask> result = new ArrayList<>(1);
        if (!dotShader.isLoaded())
            result.add(dotShader);
        return result;
    }

    public void reset() {

    }

    public void update(SampleWindow window) {
        int windowIndex = window.sampleCount;
        // An empty window leaves the dot where it was. Before any sample has arrived at all, x is
        // parked at -10.
        if (windowIndex == 0) {
            if (window.totalSamples == 0)
                xp = -10;
            return;
        }
        float x = window.writePos;
        xp = x * xScale;
        // With a single new sample there is no earlier one in the window, so the delta is taken
        // against the value kept from the previous update.
        if (windowIndex == 1) {
            for (int i = 0; i < count; i++) {
                int next = windowIndex - 1;
                float value = window.samples[i][next * 1] * yScale;
                float dy = previousValues[i];
                float yDelta = Math.abs(dy - value);
                deltas[i] = yDelta;
                previousValues[i] = value;
            }
        } else {
            // Otherwise the last two samples are compared. For sampleCount 3, value comes from
            // index 2 and dy from index 1.
            for (int i = 0; i < count; i++) {
                int next = windowIndex - 1;
                float value = window.samples[i][next * 1] * yScale;
                float dy = window.samples[i][(next - 1) * 1] * yScale;
                float yDelta = Math.abs(dy - value);
                deltas[i] = yDelta;
                previousValues[i] = value;
            }
        }
    }

    /**
     * Each lead takes three floats: x, y, and the point size in the third slot, scaled by mod.
     */
    void fillVertices(float mod) {
        for (int k = 0; k < count; k++) {
            int l = k * 3;
            vertexData[l] = xp;
            vertexData[l + 1] = previousValues[k];
            vertexData[l + 2] = dotSize * mod;
        }
    }

}
