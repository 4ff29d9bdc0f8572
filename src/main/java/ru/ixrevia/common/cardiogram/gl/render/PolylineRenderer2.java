/*
 * Streams each lead's new samples into that lead's VBO, which holds the trace as a ring of (x, y)
 * points indexed by slot. draw converts a window into point pairs in a shared scratch array and
 * uploads them at the window's start. When the upload runs past the last slot, it is split in two.
 * The point in the last slot is also written into slot 0 with x moved back to 0.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

public class PolylineRenderer2 implements DataRenderer {
    private float[] values;
    private final int count;
    private int lastIndex;
    private float xStep;
    private FloatBuffer bb;
    private float yScale;

    public PolylineRenderer2(Cardiogram dataSource, int batchSize, int lastValue) {
        count = dataSource.getLeads().length;
        configure(batchSize, 0, dataSource.getStepWidth(), lastValue, dataSource.getVoltageUnit());
    }

    @Override
    public float[] createValues() {
        return new float[(lastIndex + 1) * 1];
    }

    @Override
    public void draw(int[] vbos, SampleWindow window) throws GLException {
        // The scratch values and bb are shared by all leads, so each lead is filled and uploaded
        // before the next.
        for (int ch = 0; ch < count; ch++) {
            fillValues(window.sampleCount, window.startIndex, window.samples[ch]);
            uploadRange(vbos[ch], window.startIndex, window.sampleCount);
        }
    }

    public void configure(int batchSize, float minX, float xStep, int maxXSamples, float yStep) {
        // maxXSamples is the number of slots, and lastIndex is the highest slot index.
        this.lastIndex = maxXSamples - 1;
        // One upload holds at most batchSize + 1 points; minX is not used.
        values = new float[(batchSize + 1) * 2];
        this.bb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.xStep = xStep;
        this.yScale = yStep;
    }

    /**
     * x is the slot index times xStep, and y is the sample times yScale. Past lastIndex the index
     * restarts at 1, not 0, since slot 0 holds the copy of the last slot.
     */
    void fillValues(int readCount, int readStart, float[] readBuffer) {
        int k = 0;
        int l = 0;
        for (int i = 0; i < readCount; i++, k += 2) {
            values[k] = readStart * xStep;
            values[k + 1] = readBuffer[l++] * yScale;
            readStart++;
            if (readStart > lastIndex)
                readStart = 1;
        }
    }

    void addToValue(int index, float value) {
        values[index * 2] += value;
    }

    /**
     * Trace with lastIndex 9, xStep 1, start 8 and count 4. The points have x 8, 9, 1, 2, and
     * count becomes 2 while bigCount becomes 3. Slots 8 and 9 get x 8 and 9; the slot-9 point is
     * then shifted to x 0 and, with the next two points, fills slots 0 to 2.
     */
    void uploadRange(int vbo, int startIndex, int count) throws GLException {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        int fullCount = count;
        if (startIndex + count > lastIndex) {
            count = lastIndex - startIndex + 1;
            int bigCount = fullCount - (count - 1);
            bb.position(0);
            bb.put(values, 0, count * 2);
            int bbp = bb.position();
            // This runs after the first put, so slot lastIndex keeps its real x and only the copy
            // for slot 0 is shifted.
            addToValue(count - 1, -lastIndex * xStep);
            bb.put(values, (count - 1) * 2, bigCount * 2);
            bb.position(0);
            // Offsets are in bytes, 8 per two-float point.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, startIndex * 4 * 2, count * 4 * 2, bb);
            bb.position(bbp);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, bigCount * 4 * 2, bb);
            GlUtils.checkGlError("fill vbo polyline calc");
        } else {
            bb.position(0);
            bb.put(values, 0, count * 2);
            bb.position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, startIndex * 4 * 2, count * 4 * 2, bb);
            GlUtils.checkGlError("fill vbo polyline calc");
        }
    }

    @Override
    public int getVerticesPerPoint() {
        return 1;
    }

    @Override
    public int getFloatsPerPoint() {
        return 2;
    }
}
