/*
 * Draws one line mesh per ECG lead with a shared shader program, handing vertex generation to a
 * DataRenderer strategy chosen from the theme's preset. The constructor picks the strategy and
 * index layout; run, executed as a GL task, loads the program if needed, allocates the per-lead
 * position VBOs, uploads the constant per-vertex values and the indices, and only then sets ready.
 * prepare forwards each new SampleWindow to the strategy, which rewrites parts of the position
 * VBOs, and draw issues up to two indexed draws per visible lead, one for each of the two matrices
 * in the MatrixSet. draw and prepare do nothing until run has finished; release deletes the
 * buffers.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.model.LineIndexBuffer;
import ru.ixrevia.common.cardiogram.gl.model.MatrixSet;
import ru.ixrevia.common.cardiogram.gl.model.Preset;
import ru.ixrevia.common.cardiogram.gl.model.Theme;
import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.program.ZoomAaFadedLineProgram;

public class PolylineRenderer implements GlTask {

    /**
     * Obtained from the ProgramCache; getRenderables and run load it only while isLoaded is false.
     */
    ZoomAaFadedLineProgram program;

    /**
     * Holds the constant per-vertex values from strategy.createValues, fed to the alpha attribute
     * in draw.
     */
    private int dataVbo = 0;

    /**
     * Element buffer filled once by layout.upload in run.
     */
    private int indexVbo = 0;
    /**
     * One position VBO per lead, rewritten by the strategy in prepare.
     */
    private final int[] cardiogramVbos;

    final Preset config;
    final int segmentCount;

    final LineIndexBuffer layout;

    DataRenderer strategy;

    /**
     * Set at the end of run; draw and prepare return early while it is false.
     */
    private boolean ready;

    final float pixelsPerUnit;

    Cardiogram source;
    /**
     * Last scale passed to setScale; it starts at 0, so the first draw with a nonzero scale calls
     * setScale.
     */
    float scale;

    private final Theme data;
    /**
     * Uniform pair written by setScale: a threshold offset and a size.
     */
    private float[] scaleOffset = { 0, 0 };
    private final boolean antiAliased;

    private int pendingCount = 0;

    private boolean initialized;
    final int batchSize;

    int sampleCount;

    /**
     * config.layout.type must be 1 or 5, because only those cases set strategy, and the
     * LineIndexBuffer call below reads its vertices per point.
     */
    public PolylineRenderer(ProgramCache programCache, Cardiogram cardiogram, int batchSize, Theme data) {

        segmentCount = cardiogram.getLeads().length;
        this.source = cardiogram;

        this.cardiogramVbos = new int[segmentCount];
        this.batchSize = batchSize;
        this.data = data;
        this.pixelsPerUnit = cardiogram.getScaleY();

        config = Preset.forIndex(data.mode);
        antiAliased = config.kaaShader;

        // One more sample than the visible columns, used by both the strategy and the index
        // layout.
        sampleCount = cardiogram.getColumns() + 1;

        switch (config.layout.type) {
            case 1: {
                strategy = new PolylineRenderer2(cardiogram, batchSize, sampleCount);
                break;
            }
            case 5: {
                strategy = new SegmentedPolyline(batchSize, cardiogram, 0.096f, sampleCount, config.miterLimit);
                break;
            }
        }

        layout = new LineIndexBuffer(config.layout, sampleCount, strategy.getVerticesPerPoint());

        program = programCache.get(ZoomAaFadedLineProgram.class, this::createProgram);

        initialized = true;
    }

    private ZoomAaFadedLineProgram createProgram(Context context) {
        return new ZoomAaFadedLineProgram(context, config.kaaShader);
    }

    public void draw(MatrixSet viewport, boolean[] visibleSegments, ViewBounds xBounds, float newValue) throws GLException {
        if (! ready)
            return;

        program.enable();

        GLES20.glUniform3fv(program.colorLocation, 1, data.traceColor, 0);

        program.setFader(xBounds);

        if (newValue != scale) {
            setScale(newValue);
        }

        // primitiveMode is passed to glDrawElements, so the line width matters only for
        // GL_LINE_STRIP. For example, pixelsPerUnit 0.012 and scale 4 give 4 × 2 = 8.
        if (config.primitiveMode == GLES20.GL_LINE_STRIP) {
            float width = 0.096f / pixelsPerUnit / 2;
            float z = (float) (width * Math.sqrt(newValue));
            GLES20.glLineWidth(z);
        }
        GLES20.glUniform2fv(program.visibilityThresholdLocation, 1, scaleOffset, 0);

        // Select the VBO with the per-vertex alpha values.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dataVbo);
        // One float per vertex, tightly packed with a 4-byte stride.
        GLES20.glVertexAttribPointer(program.alphaLocation, 1, GLES20.GL_FLOAT, false, 4, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        // For each matrix, the landscape flag selects a sample range that starts at width and
        // spans height - width samples; otherwise nothing is drawn with it. For example width 100
        // and height 400 draw 300 samples starting at sample 100.
        int vt0t1 = viewport.matrices[0].landscape ? (viewport.matrices[0].height - viewport.matrices[0].width) : 0;
        int vt0t1b = viewport.matrices[1].landscape ? (viewport.matrices[1].height - viewport.matrices[1].width) : 0;

        /**
         * Draws main cardiogram polyline
         */
        {
            // Element counts are in units of layout.indicesPerSample. Offsets are in bytes, one
            // indexBytes per width unit.
            int at0 = vt0t1 * layout.indicesPerSample;
            int at0b = vt0t1b * layout.indicesPerSample;
            int ao0 = viewport.matrices[0].width * layout.indexBytes;
            int ao0b = viewport.matrices[1].width * layout.indexBytes;
            GlUtils.checkGlError("draw cardiogram polyline");

            // With anti-aliasing, a byte offset that is not a multiple of 4 is drawn with the
            // program's front-facing flag inverted, restored right after the call.
            boolean unalignedFirst = (antiAliased && ao0 % 4 != 0);
            boolean unalignedSecond = (antiAliased && ao0b % 4 != 0);

            for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
                if (! visibleSegments[segmentIndex])
                    continue;

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cardiogramVbos[segmentIndex]);
                // Two floats per vertex with an 8-byte stride, matching the x, y pairs the
                // strategy writes.
                GLES20.glVertexAttribPointer(program.positionLocation, 2, GLES20.GL_FLOAT, false, 8, 0);

                GlUtils.checkGlError("draw cardiogram polyline");

                if (viewport.dirty || vt0t1 > 0)
                    viewport.matrices[0].uploadMatrix(program.mvpMatrixLocation, segmentIndex);
                if (vt0t1 > 0) {
                    if (unalignedFirst) {
                        program.setInvertFrontFacing(true);
                        GLES20.glDrawElements(config.primitiveMode, at0, layout.indexType, ao0);
                        program.setInvertFrontFacing(false);
                    } else {
                        GLES20.glDrawElements(config.primitiveMode, at0, layout.indexType, ao0);
                    }
                }

                GlUtils.checkGlError("draw cardiogram polyline");

                if (! viewport.dirty && vt0t1b > 0) {
                    viewport.matrices[1].uploadMatrix(program.mvpMatrixLocation, segmentIndex);
                }
                if (vt0t1b > 0) {
                    if (unalignedSecond) {
                        program.setInvertFrontFacing(true);
                        GLES20.glDrawElements(config.primitiveMode, at0b, layout.indexType, ao0b);
                        program.setInvertFrontFacing(false);
                    } else {
                        GLES20.glDrawElements(config.primitiveMode, at0b, layout.indexType, ao0b);
                    }
                }

                GlUtils.checkGlError("draw cardiogram polyline");
            }
        }

        // Unbinding both buffers and disabling the program leaves none of this renderer's state
        // bound for later draws.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        program.disable();

        GlUtils.checkGlError("draw cardiogram polyline");

    }

    public Collection<? extends GlTask> getRenderables() {
        // The program comes first while it is not loaded, so it runs before this task uses it.
        List<GlTask> instance = new ArrayList<>(2);
        if (! program.isLoaded()) {
            instance.add(program);
        }
        instance.add(this);
        return instance;
    }

    public boolean isReady() {
        return ready && program.isLoaded();
    }

    @Override
    public void run() throws GLException {
        if (! program.isLoaded()) {
            program.run();
        }

        // Byte sizes at 4 bytes per float: a lead VBO needs sampleCount × floatsPerPoint × 4 and
        // the value VBO sampleCount × verticesPerPoint × 4. With SegmentedPolyline and 2501
        // samples that is 100040 and 50020 bytes.
        int scaleX = sampleCount * 4;
        scaleX *= strategy.getFloatsPerPoint();

        int scaleY = sampleCount * 4;
        scaleY *= strategy.getVerticesPerPoint();

        // one VBO for the values, one for the indices, one per segment
        int[] buffers = new int[2 + segmentCount];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        dataVbo = buffers[0];
        indexVbo = buffers[1];
        System.arraycopy(buffers, 2, cardiogramVbos, 0, segmentCount);

        //fill VBOs
        for (int i = 0; i < segmentCount; i++) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cardiogramVbos[i]);
            // Null data only reserves storage; the strategy writes the positions later in prepare.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, scaleX, null, GLES20.GL_DYNAMIC_DRAW);
        }

        // createValues must return at most scaleY / 4 floats or put throws; SegmentedPolyline
        // returns exactly sampleCount × 5.
        FloatBuffer buffer = ByteBuffer.allocateDirect(scaleY)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.position(0);
        buffer.put(strategy.createValues());
        buffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dataVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, scaleY, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GlUtils.checkGlError("aa line values fill");

        layout.upload(indexVbo);

        // Set last so draw and prepare never see half-built buffers.
        ready = true;
    }

    public void release() {
        // A nonzero dataVbo marks allocated buffers; zeroing the handles makes a repeated call do
        // nothing.
        if (dataVbo != 0) {
            int[] vbos = new int[2 + cardiogramVbos.length];
            vbos[0] = dataVbo;
            vbos[1] = indexVbo;
            System.arraycopy(cardiogramVbos, 0, vbos, 2, cardiogramVbos.length);
            GLES20.glDeleteBuffers(vbos.length, vbos, 0);
            Arrays.fill(cardiogramVbos, 0);
            dataVbo = 0;
            indexVbo = 0;
        }
    }

    public void prepare(SampleWindow values) throws GLException {
        if (! ready)
            return;

        strategy.draw(cardiogramVbos, values);
    }

    void setScale(float newValue) {
        scale = newValue;
        // Example: pixelsPerUnit 0.012 and scale 4 give size 0.03 / 4 / 0.096 = 0.078125, and
        // offset (1 - 0.078125) / 2 / 2 ≈ 0.2305.
        float size = pixelsPerUnit * 2.5f / scale / 0.096f;
        scaleOffset[0] = (float) ((1 - size) / 2 / Math.sqrt(newValue));
        scaleOffset[1] = size;
    }

}
