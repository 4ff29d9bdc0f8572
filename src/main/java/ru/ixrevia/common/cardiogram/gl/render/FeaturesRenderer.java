/*
 * Draws per-channel feature markers as textured points taken from a ring buffer, in two passes:
 * dots, then labels. setData stores the series and atlas and clears the ready flag; run, as a
 * GlTask, later builds the atlas and vertex buffers and the uniform parameter arrays. update
 * passes each SampleWindow to the FeatureDrawer. draw splits the ring contents into a body and a
 * tail, and when the MatrixSet is not dirty it draws them with different matrices.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.model.ChartAtlas;
import ru.ixrevia.common.cardiogram.gl.model.IntRingBuffer;
import ru.ixrevia.common.cardiogram.gl.model.MatrixSet;
import ru.ixrevia.common.cardiogram.gl.model.SmoothingFilter;
import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;
import ru.ixrevia.common.cardiogram.gl.program.FeatureDotProgram;
import ru.ixrevia.common.cardiogram.gl.program.FeatureLabelProgram;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.series.Series;

public class FeaturesRenderer implements GlTask {
    public FeaturesRenderer(ProgramCache programs) {
        dots = programs.get(FeatureDotProgram.class, FeatureDotProgram::new);
        lines = programs.get(FeatureLabelProgram.class, FeatureLabelProgram::new);
    }

    /**
     * Slots 0 to 3 hold the left, bottom, width and signed height of atlas area 1; slot 4 holds
     * the point size, rescaled on each draw.
     */
    private final float[] dotParams = new float[5];
    /**
     * Same layout as dotParams for atlas area 2, plus slot 4 for the legend half size and slot 5
     * for a zoom factor.
     */
    private final float[] lineParams = new float[6];
    private int pointCount;
    private IntRingBuffer window;
    private ChartAtlas chart;
    private FeatureDrawer buffers = new FeatureDrawer();
    private SmoothingFilter transform;
    private boolean ready = false;
    private int pointTotal;

    private Series series;

    /**
     * Clearing ready makes childRenderers schedule run again, which rebuilds the buffers for the
     * new series.
     */
    public void setData(Series series, ChartAtlas chart) {
        this.series = series;
        this.pointTotal = series.getSamples().length;
        this.chart = chart;
        ready = false;
    }


    /**
     * Draws length ring slots from index, in two calls if they wrap. Example: pointCount 100,
     * index 90, length 20, and wrapIndex gives 10, so slots 90 to 99 are drawn and then 0 to 9.
     * When length equals pointCount, tailIndex equals index, so the split path draws the whole
     * ring.
     */
    void drawRange(int index, int length) throws GLException {
        if (length == 0) return;

        int tailIndex = window.wrapIndex(index + length);
        if (index < tailIndex) {
            GLES20.glDrawArrays(GLES20.GL_POINTS, index, length);
        } else {
            // wrapping
            GLES20.glDrawArrays(GLES20.GL_POINTS, index, pointCount - index);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, tailIndex);
        }
        GlUtils.checkGlError("done draw part");
    }

    /**
     * ed must have at least pointTotal entries; disabled channels are skipped. Each channel binds
     * its own one-float VBO, while the shared attribute set by the caller stays bound.
     */
    void drawFeatures(MatrixSet matrixSet, boolean[] ed, int glCoordLocation, int mvpMatrixLocation,
                      int bodyIndex, int bodyLength, int fullLength, int tailLength, int tailIndex) throws GLException {
        for (int i = 0; i < pointTotal; i++) {
            if (!ed[i]) continue;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.featureVbos[i]);
            GLES20.glVertexAttribPointer(glCoordLocation, 1, GLES20.GL_FLOAT, false, 0, 0);

            GlUtils.checkGlError("done bind buffer");
            // A dirty set draws the whole window with matrix 0; otherwise matrix 1 draws the body
            // including the peak slot, and matrix 0 draws the rest.
            if (matrixSet.dirty) {
                matrixSet.matrices[0].uploadMatrix(mvpMatrixLocation, i);
                drawRange(bodyIndex, fullLength);
            } else {
                if (matrixSet.matrices[1].landscape) {
                    matrixSet.matrices[1].uploadMatrix(mvpMatrixLocation, i);
                    drawRange(bodyIndex, bodyLength + 1);
                }
                if (matrixSet.matrices[0].landscape) {
                    matrixSet.matrices[0].uploadMatrix(mvpMatrixLocation, i);
                    drawRange(tailIndex, tailLength);
                }
            }
        }
    }

    private FeatureDotProgram dots;

    private FeatureLabelProgram lines;


    public boolean isReady() {
        return ready;
    }

    /**
     * Returns at once once ready, so repeated scheduling costs nothing until setData clears the
     * flag.
     */
    @Override
    public void run() throws GLException {
        if (ready) {
            return;
        }

        if (!chart.isBuilt()) chart.build();

        this.buffers.configure(series, chart);
        window = buffers.batch;
        pointCount = buffers.pointCount;

        RectF area = chart.getBounds(1);
        dotParams[0] = area.left;
        dotParams[1] = area.bottom;
        dotParams[2] = area.width();
        // Top minus bottom, kept signed rather than using RectF.height().
        dotParams[3] = area.top - area.bottom;

        dotParams[4] = 2 * chart.getStripScale();

        RectF area2 = chart.getBounds(2);
        lineParams[0] = area2.left;
        lineParams[1] = area2.bottom;
        lineParams[2] = area2.width();
        lineParams[3] = area2.top - area2.bottom;

        lineParams[4] = chart.getLegendHalfSize();
        lineParams[5] = 1f;
        transform = new SmoothingFilter(chart.getStripScale());
        ready = true;
    }

    public void release() {
        if (buffers != null) {
            buffers.releaseBuffers();
        }
    }

    public void update(SampleWindow context) {
        buffers.draw(context);
    }


    /**
     * Skips drawing until the atlas is rendered, run has finished and the ring holds points.
     */
    public void draw(MatrixSet matrixSet, boolean[] ed, ViewBounds params, float zoomScale) throws GLException {
        if (!chart.isRendered() || !isReady()) {
            return;
        }
        if (window.getSize() <= 0) return;
        GlUtils.checkGlError("before draw features");

        // Example: head 10, peak offset 20, size 50 gives a body of 21 points from slot 10 and a
        // tail of 29 points from wrapIndex(31); together they make 50.
        int bodyIndex = window.getHead();
        int bodyLength = window.getPeakOffset();
        int fullLength = window.getSize();
        int tailLength = fullLength - bodyLength - 1;
        int tailIndex = window.wrapIndex(bodyIndex + bodyLength + 1);

        // Markers grow slower than the zoom: zoom 8 gives about 1.87, so dots grow by that factor,
        // while label slot 5 gets 8 / 1.87, about 4.29.
        float pointScale = (float) Math.pow(zoomScale, 0.3);
        dotParams[4] = 2 * chart.getStripScale() * pointScale;
        lineParams[4] = chart.getLegendHalfSize() * pointScale;
        lineParams[5] = zoomScale / pointScale;

        transform.update(pointScale, 1f);

        chart.bindTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError("bind texture");

        dots.draw(GLES20.GL_TEXTURE0, params, transform, dotParams);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.pointVbo);
        GLES20.glVertexAttribPointer(dots.commonLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        drawFeatures(matrixSet, ed, dots.yLocation, dots.mvpMatrixLocation, bodyIndex,
                bodyLength, fullLength, tailLength, tailIndex);
        dots.disable();
        GlUtils.checkGlError("done draw dots");

        // The label pass reuses texture unit 0 and the same ring split, reading four floats per
        // point from peakVbo.
        lines.draw(GLES20.GL_TEXTURE0, params, lineParams);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.peakVbo);
        GLES20.glVertexAttribPointer(lines.commonLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
        drawFeatures(matrixSet, ed, lines.yLocation, lines.mvpMatrixLocation, bodyIndex,
                bodyLength, fullLength, tailLength, tailIndex);
        lines.disable();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlUtils.checkGlError("after draw features");


    }

    /**
     * Lists only the work still pending: unloaded programs, and this task itself while ready is
     * false.
     */
    public Collection<? extends GlTask> childRenderers() {
        List<GlTask> renderers = new ArrayList<>(3);
        if (!dots.isLoaded()) {
            renderers.add(dots);
        }
        if (!lines.isLoaded()) {
            renderers.add(lines);
        }
        if (!ready) {
            renderers.add(this);
        }
        return renderers;
    }

}
