/*
 * Turns each lead's samples into a thick line mesh: every sample point gets five vertices, an
 * outer pair, the centre and an inner pair, placed from the mitered normals of its neighbouring
 * segments. Points live in a cyclic VBO of maxIndex + 1 slots; slots 1 to maxIndex form the cycle,
 * and slot 0 repeats slot maxIndex shifted left by one cycle length. draw runs the channels one
 * after another through shared scratch fields, loading and saving each channel's last value and
 * last normal so lines stay continuous between calls. uploadRange fills the points array through
 * fillPoints and writes it with one or two glBufferSubData calls, depending on whether the range
 * passes the end of the cycle.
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

public class SegmentedPolyline implements DataRenderer {

    // VBO data
    private float[] points = null;
    /**
     * Direct buffer mirroring points for glBufferSubData, shared by all channels.
     */
    private FloatBuffer buffer;

    // cycle position of the next written point
    private int writeIndex;
    // x length of a whole cycle
    private float totalLength;
    // spacing between points inside a single cycle
    private float sampleSpacing;

    // offsets of the outer vertex pair of the current point
    private float offsetX;
    private float offsetY;
    // unit normal of the current segment
    private float dirX, dirY;
    // offsets of the inner vertex pair of the current point
    private float normalX;
    private float normalY;

    // unit normal of the previous segment
    private float prevDirX, prevDirY;

    // sum of the previous and the current normal
    private float nextX;
    private float nextY;
    /**
     * Sample value of the previous point on the channel being processed.
     */
    private float lastValue;
    /**
     * Factor from sample values to y coordinates.
     */
    private float yScale;

    // last index of a cycle
    private int maxIndex;

    private float halfThickness;

    private final int count;
    /**
     * Per-channel continuity state: the last value, plus the x (lastDirs) and y (lastNormals) of
     * the last segment normal.
     */
    private final float[] lastValues;
    private final float[] lastDirs;
    private final float[] lastNormals;

    /**
     * Lower bound on 1 + cos of the angle between consecutive normals for a miter joint.
     */
    private float miterLimit;

    public SegmentedPolyline(int batchSize, Cardiogram cardiogram, float thickness, int sampleCount, float miterLimit) {
        count = cardiogram.getLeads().length;
        this.lastValues = new float[count];
        this.lastDirs = new float[count];
        this.lastNormals = new float[count];
        this.miterLimit = miterLimit;
        // count and the state arrays must be set before initialize, which resets those arrays.
        initialize(batchSize, thickness, cardiogram.getStepWidth(), sampleCount, cardiogram.getVoltageUnit());
    }

    @Override
    public float[] createValues() {

        int count = maxIndex + 1;
        int dataLen = count * 5;

        float[] values = new float[dataLen];

        for (int i = 0; i < count; i++) {
            // Values follow the writeSegment vertex order: +1 and -1 for the two outer vertices, 0
            // for the centre, +1 and -1 for the inner pair, matching the sign of each vertex's
            // offset.
            values[i * 5] = 1;
            values[i * 5 + 1] = -1;
            values[i * 5 + 2] = 0;
            values[i * 5 + 3] = 1;
            values[i * 5 + 4] = -1;
        }

        return values;
    }

    @Override
    public void draw(int[] cardiogramVbos, SampleWindow values) throws GLException {
        for (int channel = 0; channel < count; channel++) {
            // All channels share the scratch fields and points array, so each channel's state is
            // swapped in before its upload and saved back after.
            lastValue = lastValues[channel];
            prevDirX = lastDirs[channel];
            prevDirY = lastNormals[channel];
            uploadRange(cardiogramVbos[channel], values.samples[channel], values.sampleCount, values.startIndex);
            lastValues[channel] = lastValue;
            lastDirs[channel] = prevDirX;
            lastNormals[channel] = prevDirY;
        }
    }

    void computeOffsets(float y) {
        // (sampleSpacing, y) is the segment vector, and (dirX, dirY) is its unit normal, rotated a
        // quarter turn.
        float norm = (float) Math.hypot(sampleSpacing, y);
        dirX = -y / norm;
        dirY = sampleSpacing / norm;

        nextX = prevDirX + dirX;
        nextY = prevDirY + dirY;

        // The dot product of prev + dir with dir is 1 + cos of the angle between the normals: 2 on
        // a straight line, down to 0 on a full reversal.
        float scale = nextX * dirX + nextY * dirY;

        if (scale < miterLimit) {
            // joint too sharp for a miter: use the plain normals of both segments
            normalX = dirX * halfThickness;
            normalY = dirY * halfThickness;
            offsetX = prevDirX * halfThickness;
            offsetY = prevDirY * halfThickness;
        } else {
            // Scaling the sum by halfThickness / scale gives a miter whose projection on the
            // current normal is halfThickness; on a straight line prev = dir = (0, 1), scale = 2
            // and the offset is (0, halfThickness).
            float correction = halfThickness / scale;
            normalX = nextX * correction;
            normalY = nextY * correction;
            offsetX = normalX;
            offsetY = normalY;
        }
    }

    /**
     * Writes valueCount + 1 points of 10 floats each. The last one repeats the final sample, so
     * valueCount must not exceed the batchSize passed to initialize.
     */
    public void fillPoints(float[] values, int valueCount, int startIndex) {
        // startIndex is the slot of the previous sample; uploadRange passes one before the first
        // new sample.
        this.writeIndex = startIndex;

        int pos = 0;
        for (int i = 0; i < valueCount; i++) {
            // Each iteration writes the point of the previous sample (lastValue), using the joint
            // between the segment into it and the segment towards y; the final writeSegment emits
            // the last sample with the last joint.
            float y = values[i];
            float correction = y - lastValue;
            computeOffsets(correction * yScale);
            writeSegment(pos);
            pos += 10;
            prevDirX = dirX;
            prevDirY = dirY;
            lastValue = y;
        }

        writeSegment(pos);
    }

    public void setSampleSpacing(float sampleSpacing, int sampleCount) {
        this.sampleSpacing = sampleSpacing;
        this.maxIndex = sampleCount - 1;
        // x length of slots 1 to maxIndex; slot maxIndex minus this lands at x 0, the position of
        // slot 0.
        this.totalLength = maxIndex * sampleSpacing;
    }

    public void initialize(int batchSize, float thickness, float sampleSpacing, int sampleCount, float yScale) {
        this.halfThickness = thickness / 2;
        this.yScale = yScale;

        // Room for batchSize + 2 points of ten floats each.
        int floatCount = (batchSize + 1 + 1) * 10;
        this.points = new float[floatCount];
        this.buffer = ByteBuffer.allocateDirect(floatCount * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        setSampleSpacing(sampleSpacing, sampleCount);

        for (int i = 0; i < count; i++) {
            // Start as the normal of a flat segment, (0, 1).
            lastDirs[i] = 0;
            lastNormals[i] = 1;
        }
    }

    /**
     * Writes the five vertices of the current sample point.
     */
    void writeSegment(int startOffset) {
        float x = writeIndex * sampleSpacing;
        float y = lastValue * yScale;

        int v = startOffset;
        points[v++] = x + offsetX;
        points[v++] = y + offsetY;

        points[v++] = x - offsetX;
        points[v++] = y - offsetY;

        points[v++] = x;
        points[v++] = y;

        points[v++] = x + normalX;
        points[v++] = y + normalY;

        points[v++] = x - normalX;
        points[v++] = y - normalY;

        // The cycle restarts at slot 1, since slot 0 is written only as the shifted copy of slot
        // maxIndex.
        if (++writeIndex > maxIndex)
            writeIndex = 1;
    }

    void shiftSegment(int pointIndex, float offset) {
        // Ten floats per point; the loop touches only the even indices, which are the x
        // coordinates.
        int start = pointIndex * 10;
        int end = start + 10;

        for (int i = start; i < end; i += 2)
            points[i] += offset;
    }

    void uploadRange(int vbo, float[] values, int valueCount, int startIndex) throws GLException {
        int firstIndex = startIndex - 1;
        // Example: startIndex 1 gives firstIndex 0, which becomes maxIndex, the slot holding the
        // previous sample.
        if (firstIndex <= 0)
            firstIndex += maxIndex;

        fillPoints(values, valueCount, firstIndex);

        int lastIndex = firstIndex + valueCount + 1;

        valueCount += 1; // redundant point for correct segment dispatching

        GlUtils.checkGlError("before fill vbo polyline calc");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        // Taken whenever slot maxIndex is written. Example: maxIndex 1000, startIndex 995, 10
        // values: firstIndex 994, and 11 points fill slots 994 to 1000 and 1 to 4; rightSegments
        // is 7 and leftSegments 5, the first being the slot-1000 point copied to slot 0.
        if (lastIndex > maxIndex) {
            int rightSegments = maxIndex - firstIndex + 1;
            // the point at the wrap is written at both ends
            int leftSegments = valueCount - (rightSegments - 1);

            buffer.position(0);
            buffer.put(points, 0, rightSegments * 5 * 2);
            int pos = buffer.position();

            // The right part is already copied into buffer, so shifting the wrap point now changes
            // only its copy for slot 0; this duplicate is why points has room for batchSize + 2.
            shiftSegment(rightSegments - 1, - totalLength);

            buffer.put(points, (rightSegments - 1) * 5 * 2, leftSegments * 5 * 2);

            buffer.position(0);
            // Each point is 5 vertices × 2 floats × 4 bytes = 40 bytes, so slot n starts at byte n
            // × 40.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, firstIndex * 5 * 4 * 2, rightSegments * 5 * 4 * 2, buffer);
            buffer.position(pos);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, leftSegments * 5 * 4 * 2, buffer);

            GlUtils.checkGlError("fill vbo polyline calc");

        } else {

            buffer.position(0);
            int floatCount = 5 * valueCount * 2;
            buffer.put(points, 0, floatCount);
            buffer.position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, firstIndex * 5 * 2 * 4, floatCount * 4, buffer);

            GlUtils.checkGlError("fill vbo polyline calc");
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    @Override
    public int getVerticesPerPoint() {
        return 5;
    }

    @Override
    public int getFloatsPerPoint() {
        return 5*2;
    }
}
