/*
 * Collects ECG annotations found in the current sample window and streams them into ring-shaped GL
 * vertex buffers for drawing feature markers. configure must run first: it reads sizes from the
 * cardiogram and atlas, creates the IntRingBuffer and allocates one point VBO, one peak VBO and
 * one value VBO per lead, each with room for pointCount features. Each draw trims expired ring
 * entries, turns every annotation in the window into one feature through addFeature, then writes
 * the batch starting at the ring's tail index with uploadWindow, splitting the write where it
 * passes the end of the buffers. The positions array doubles as scratch for the per-lead sample
 * values after its own upload.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.model.CardiogramAtlas;
import ru.ixrevia.common.cardiogram.gl.model.IntRingBuffer;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;
import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;

/**
 * The ring field batch is null until configure runs, so draw and addFeature need a prior configure
 * call.
 */
public class FeatureDrawer {

    // ring of sample positions of the drawn features
    IntRingBuffer batch;

    // per-feature point data (x position, row by annotation type)
    final float[] positions;
    // vbo with line positions
    int pointVbo;
    // capacity of the feature VBOs, in features
    int pointCount;

    /**
     * Four floats per feature for peakVbo: x position, height scale, top offset and bottom offset,
     * filled by addFeature.
     */
    final float[] colors;
    int peakVbo;

    // share uploadBuffer between all scheduled uploads
    final FloatBuffer uploadBuffer;
    // share index array between scheduled uploads
    final int[] sampleIndices;

    // per-channel VBOs with the sample values at the features
    int[] featureVbos;
    // number of channels
    int featureSlots;

    // scale each sample value by this number
    private float amplitude;

    // actual number of useful elements in dataset
    int featureCount;

    /**
     * x distance between neighbouring samples, from the cardiogram step width.
     */
    private float spacing;
    /**
     * Row step per annotation ordinal, taken from the width of atlas bounds 1.
     */
    private float peakWidth;
    /**
     * Unit of the per-type height scale: the absolute height of atlas bounds 2.
     */
    private float peakHeight;
    /**
     * Vertical reference scaled by the cardiogram Y scale; top and bottom offsets are fractions of
     * it.
     */
    private float baseline;
    // sample count of the cardiogram window; point indices wrap at this value
    int offset;

    public FeatureDrawer() {
        pointCount = 0;

        // Fixed room for 200 features in one draw call; featureCount must stay at or below 200 per
        // frame. uploadBuffer holds 800 floats, the largest batch of 200 features × 4 floats.
        positions = new float[200 * 2];
        colors = new float[200 * 4];
        sampleIndices = new int[200];

        uploadBuffer = ByteBuffer.allocateDirect(800 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Adds a feature point to the pending upload.
     * @param pointIndex sample position of the feature
     * @param valueIndex index of the sample inside the window
     * @param mapIndex absolute sample number stored in the ring
     * @param ecgAnnotation detected feature to draw point for
     */
    void addFeature(int pointIndex, int valueIndex, int mapIndex, EcgAnnotation ecgAnnotation) {
        // Folds a position past the wrap back into the window: with offset 1000, pointIndex 1005
        // becomes 5 and x = 5 × spacing.
        int idx = pointIndex >= offset ? (pointIndex - offset) : pointIndex;

        // read annotation details for rendering
        int pointer = featureCount * 2;

        // x position and row by annotation type
        positions[pointer] = idx * spacing;
        // Each annotation type gets its own row: ordinal times peakWidth.
        positions[pointer + 1] = ecgAnnotation.ordinal() * peakWidth;

        pointer = featureCount * 4;
        // uploaded data for polygon peak drawer
        // (x position, height scale, top offset, bottom offset)
        colors[pointer] = idx * spacing;
        colors[pointer + 1] = getHeightScale(ecgAnnotation);
        colors[pointer + 2] = getTopOffset(ecgAnnotation);
        colors[pointer + 3] = getBottomOffset(ecgAnnotation);

        // valueIndex is kept so draw can later read this feature's sample value from every lead.
        sampleIndices[featureCount] = valueIndex;
        featureCount++;

        // mapIndex goes into the ring, whose tail index draw uses as the VBO write position.
        batch.push(mapIndex);
    }

    public void configure(Cardiogram cardiogram, CardiogramAtlas batch) throws GLException {

        // The atlas must be built before its bounds, strip scale and legend size are read below.
        if (! batch.isBuilt())
            batch.build();

        featureSlots = cardiogram.getLeads().length;
        // The handle array is allocated only on the first configure; createBuffers copies
        // featureSlots handles into it.
        if (featureVbos == null) {
            featureVbos = new int[featureSlots];

        }
        amplitude = cardiogram.getVoltageUnit();
        offset = cardiogram.getColumns();
        // Capacity is 80 features per second of window: columns divided by the first lead's sample
        // rate, times 80, truncated. For example 2500 columns at 500 Hz give 5 s and 400 features.
        pointCount = (int) ((float) ((double) offset / (double) cardiogram.getChannel().getLeads()[0].getRate()) * 80);
        // this.batch is the ring; plain batch in this method is the atlas parameter.
        this.batch = new IntRingBuffer(pointCount, offset);

        spacing = cardiogram.getStepWidth();

        // Buffer sizes depend on pointCount and featureSlots, so this must follow the lines above;
        // the peak geometry read below only feeds addFeature.
        createBuffers();

        peakWidth = batch.getBounds(1).width();
        peakHeight = Math.abs(batch.getBounds(2).height());
        baseline = (batch.getStripScale() + batch.getLegendHalfSize() / 2) * cardiogram.getScaleY();
    }

    float getHeightScale(EcgAnnotation type) {
        // Heights step in multiples of peakHeight by wave: P 0, Q 1, R 2, S 3, T 4; any other type
        // gets -1.
        switch (type) {
            case PWAVE_PEAK: return 0;
            case RPEAK_BIG:
            case RPEAK_SMALL: return 2 * peakHeight;
            case TWAVE_PEAK: return 4 * peakHeight;
            case QPEAK_SMALL:
            case QPEAK_BIG: return peakHeight;
            case SPEAK_SMALL:
            case SPEAK_BIG: return 3 * peakHeight;
        }
        return -1;
    }

    float getTopOffset(EcgAnnotation type) {
        // P, R and T markers start at 0.6 × baseline, S at 0.7 × baseline, Q below at -0.7 ×
        // baseline; other types get -1000000.
        switch (type) {
            case PWAVE_PEAK:
            case RPEAK_BIG:
            case RPEAK_SMALL:
            case TWAVE_PEAK: return 1 * baseline * 0.6f;

            case SPEAK_SMALL:
            case SPEAK_BIG: return 1 * baseline * 0.7f;
            case QPEAK_SMALL:
            case QPEAK_BIG: return -1 * baseline * 0.7f;
        }
        return - 1000000f;
    }

    float getBottomOffset(EcgAnnotation type) {
        // P, R and T end at 0.9 × baseline, Q and S at -0.5 × baseline; other types get -1000000.
        switch (type) {
            case PWAVE_PEAK:
            case RPEAK_BIG:
            case RPEAK_SMALL:
            case TWAVE_PEAK: return 1 * baseline * 0.9f;

            case SPEAK_SMALL:
            case SPEAK_BIG:
            case QPEAK_SMALL:
            case QPEAK_BIG: return -1 * baseline * 0.5f;
        }
        return - 1000000f;
    }

    void createBuffers() throws GLException {
        // Deleting old handles first lets configure run again without keeping the previous buffers
        // allocated.
        releaseBuffers();

        // one VBO for the points, one for the peaks, one per channel
        int[] buffers = new int[2 + featureSlots];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        pointVbo = buffers[0];
        peakVbo = buffers[1];
        System.arraycopy(buffers, 2, featureVbos, 0, featureSlots);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointVbo);
        // Sizes are in bytes: 2 floats per feature here, 4 for the peak VBO, 1 per lead VBO; null
        // data only reserves storage that draw fills later.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCount * 4 * 2, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, peakVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCount * 4 * 4, null, GLES20.GL_DYNAMIC_DRAW);

        for (int cardiogramIndex = 0; cardiogramIndex < featureSlots; cardiogramIndex++) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, featureVbos[cardiogramIndex]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCount * 4, null, GLES20.GL_DYNAMIC_DRAW);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GlUtils.checkGlError("feature drawer init VBO");
    }

    public void releaseBuffers() {
        // A nonzero pointVbo marks allocated buffers; zeroing the handles makes a second call do
        // nothing.
        if (pointVbo != 0) {
            int[] buffers = new int[2 + featureSlots];
            buffers[0] = pointVbo;
            buffers[1] = peakVbo;
            System.arraycopy(featureVbos, 0, buffers, 2, featureSlots);
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            pointVbo = 0;
            peakVbo = 0;
            Arrays.fill(featureVbos, 0);
        }
    }


    public void draw(SampleWindow sampleWindow) {
        // Drops ring entries older than the window start before the tail index is read.
        batch.trimBelow(sampleWindow.totalSamples - sampleWindow.wrapLength, sampleWindow.wrapped);

        int sampleIndex = sampleWindow.startIndex;
        int startIndex = sampleWindow.startSample;
        // Slot where this frame's upload begins, read before any feature of this frame is pushed.
        int tailOffset = batch.tailIndex();

        // feature draw cycle
        featureCount = 0;
        for (int i = 0; i < sampleWindow.sampleCount; i++) {
            // Each slot is empty, a single EcgAnnotation, or a List whose EcgAnnotation items each
            // become a feature at the same sample; other objects are skipped.
            if (sampleWindow.anns[i] == null) {
                continue;
            }
            Object o = sampleWindow.anns[i];
            if ((o instanceof EcgAnnotation)) {
                addFeature(sampleIndex + i, i, startIndex + i, (EcgAnnotation) o);
                continue;
            }
            if ((o instanceof List)) {
                List<?> list = (List<?>) o;
                for (int j = 0; j < list.size(); j++) {
                    Object item = list.get(j);
                    if (item instanceof EcgAnnotation) {
                        addFeature(sampleIndex + i, i, startIndex + i, (EcgAnnotation) item);
                    }
                }
                continue;
            }
        }

        if (sampleWindow.wrapped) {
            batch.findPeak(featureCount);
        }

        // findPeak above still runs on an empty frame; only the uploads are skipped.
        if (featureCount == 0) {
            return;
        }

        // Lengths here are in floats and uploadWindow multiplies by 4 for bytes; ring slot
        // tailOffset becomes float offset tailOffset × 2 in the point VBO and tailOffset × 4 in
        // the peak VBO.
        uploadWindow(pointVbo, positions, tailOffset * 2, featureCount * 2, this.pointCount * 2, 4);

        uploadWindow(peakVbo, colors, tailOffset * 4, featureCount * 4, this.pointCount * 4, 4);

        for (int channelIndex = 0; channelIndex < featureSlots; channelIndex++) {
            for (int i = 0; i < featureCount; i++) {
                // positions serves as scratch: its point data was uploaded above, so overwriting
                // the first featureCount entries with this lead's scaled sample values loses
                // nothing still needed.
                positions[i] = sampleWindow.samples[channelIndex][sampleIndices[i]] * amplitude;
            }
            uploadWindow(featureVbos[channelIndex], positions, tailOffset, featureCount, this.pointCount, 4);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Writes length elements into a VBO treated as a ring of windowSize elements, starting at
     * element offset; elemSize is bytes per element. Example: windowSize 400, offset 390, length
     * 20 writes 10 elements at byte 1560 and the other 10 at byte 0.
     */
    void uploadWindow(int vbo, float[] data, int offset, int length, int windowSize, int elemSize) {
        uploadBuffer.position(0);
        uploadBuffer.put(data, 0, length);
        uploadBuffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        // offset + length equal to windowSize takes the split path, whose second write then has
        // zero length.
        if (offset + length < windowSize) {
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * elemSize, length * elemSize, uploadBuffer);
        } else {
            int firstSize = windowSize - offset;
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * elemSize, firstSize * elemSize, uploadBuffer);
            // Moving the buffer position makes the second write start at the first element that
            // did not fit.
            uploadBuffer.position(firstSize);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, (length - firstSize) * elemSize, uploadBuffer);
        }
    }

}
