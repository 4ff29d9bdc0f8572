/*
 * Draws one chart frame by combining three sub-renderers: a polyline for the samples, a dot
 * renderer for the trace and an optional features layer. setData must run first, because it
 * creates the polyline drawer and the shared MatrixSet that the other methods dereference. update
 * feeds each new SampleWindow to the sub-renderers and then advances the write cursor.
 * setScrolling picks one of two layouts, and updateSegments turns that choice and the cursor into
 * per-matrix translations and column viewports. Every draw call sends those same segments to all
 * three sub-renderers.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.Matrix;

import com.android.grafika.gles10.GLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.cardiogram.SweepCalculator;
import ru.ixrevia.common.cardiogram.gl.FrameStats;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.model.ChartAtlas;
import ru.ixrevia.common.cardiogram.gl.model.FailureKind;
import ru.ixrevia.common.cardiogram.gl.model.GlKnownFailException;
import ru.ixrevia.common.cardiogram.gl.model.MatrixSet;
import ru.ixrevia.common.cardiogram.gl.model.Theme;
import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.series.Series;
import ru.ixrevia.common.cardiogram.gl.series.SeriesRange;

public class ChartRenderer {

    private final ProgramCache pool;

    final FrameStats context;

    SeriesRange timeRange = new SeriesRange();
    SeriesRange valueRange = new SeriesRange();
    ViewBounds renderParams = new ViewBounds();

    /**
     * Width of the visible time range, taken from timeRange in setScrolling; used to find where
     * the visible span wraps past capacity.
     */
    int visibleCount;
    int capacity;
    float step;
    float offset;

    PolylineRenderer seriesDrawer;
    DotRenderer traceRenderer;
    FeaturesRenderer featureRenderer;
    Series series;
    boolean atEnd;
    int cursor;
    /**
     * Scratch matrix that updateSegments rebuilds from identity on each call, so no translation
     * carries over between frames.
     */
    private final float[] transform = new float[16];
    private boolean scrolling;
    Theme viewState;
    /**
     * Two matrices: index 0 covers the columns up to the cursor and index 1 the older columns
     * after it; created once, in the first setData.
     */
    MatrixSet segments;

    public ChartRenderer(ProgramCache pool, FrameStats context) {
        this.context = context;
        this.pool = pool;
        traceRenderer = new DotRenderer(pool);

        featureRenderer = new FeaturesRenderer(pool);
    }


    /**
     * Recomputes the segment matrices, then draws in a fixed order: polyline, features (only when
     * showFreqs is true), then trace dots on top.
     */
    public void draw(float[] aTransform, boolean[] ed, float zoomScale, boolean showFreqs) throws GLException, GlKnownFailException {

        updateSegments(aTransform, ed);
        try {
            seriesDrawer.draw(segments, ed, renderParams, zoomScale);
        } catch (GLException e) {
            // Only a polyline GLException is wrapped with FailureKind.FailedIntIndices; errors
            // from the features and trace renderers propagate as thrown.
            throw new GlKnownFailException(e, FailureKind.FailedIntIndices);
        }


        if (showFreqs)
            featureRenderer.draw(segments, ed, renderParams, zoomScale);

        traceRenderer.draw(segments, ed, zoomScale);


    }

    public Collection<? extends GlTask> childRenderers() {
        List<GlTask> renderers = new ArrayList<>();


        renderers.addAll(seriesDrawer.getRenderables());
        renderers.addAll(traceRenderer.getChildren());
        renderers.addAll(featureRenderer.childRenderers());

        return renderers;
    }


    /**
     * The dot renderer is not consulted here; this is false until setData has created the polyline
     * drawer.
     */
    public boolean isReady() {
        return seriesDrawer != null
                && seriesDrawer.isReady()
                && featureRenderer.isReady();
    }


    public void setData(Series series, SweepCalculator clock, ChartAtlas chart, Theme theme) {
        if (segments == null) {
            // The size comes from the first series' channel count; later setData calls reuse this
            // set.
            segments = new MatrixSet(2, series.getSamples().length);

        }
        this.series = series;
        this.viewState = theme;

        this.capacity = series.getColumns();
        this.cursor = 0;
        this.step = series.getStepWidth();
        this.offset = series.getVisibleWidth();
        this.atEnd = true;
        // Frees the previous drawer's GL resources before it is replaced, since the reference to
        // it is lost on the next line.
        if (seriesDrawer != null) {
            seriesDrawer.release();
        }
        seriesDrawer = new PolylineRenderer(pool, series, clock.bufferSize(), theme);

        featureRenderer.setData(series, chart);

        traceRenderer.setData(series, theme);
    }


    public void release() {

        if (featureRenderer != null) {
            featureRenderer.release();
        }
        if (traceRenderer != null) {
            traceRenderer.reset();
        }
        if (seriesDrawer != null) {
            seriesDrawer.release();
        }
    }

    public void setScrolling(boolean value) {
        // Does nothing before setData, because the ranges are computed from the series.
        if (series == null) return;
        this.scrolling = value;
        timeRange.updateTight(series, value);
        valueRange.updateLoose(series, value);
        renderParams.setBounds(timeRange, valueRange);
        renderParams.setOffset(cursor, scrolling);
        visibleCount = timeRange.getOffsetPixels();
        // The dirty flag tells FeaturesRenderer whether to draw with matrix 0 alone (true) or
        // split the window between both matrices (false).
        if (scrolling) {
            segments.dirty = false;
        } else {
            Matrix.setIdentityM(transform, 0);
            segments.dirty = true;
        }


    }


    public void update(SampleWindow context) throws GLException {

        // Only the polyline preparation is timed between these two FrameStats calls.
        this.context.startCalcAaLine();
        seriesDrawer.prepare(context);

        this.context.endCalcAaLine();

        featureRenderer.update(context);

        traceRenderer.update(context);

        // The cursor and atEnd are taken from the window only after every sub-renderer has
        // consumed it.
        cursor = context.writePos;
        renderParams.setOffset(cursor, scrolling);
        atEnd = context.fresh;

    }


    void updateSegments(float[] aTransform, boolean[] ed) {
        if (scrolling) {
            // With cursor 5 and step 0.01 this is -0.04; matrix 0 also adds the visible width, so
            // the newest columns sit offset further right than the older ones.
            float cursorOffset = -(cursor - 1) * step;
            Matrix.setIdentityM(transform, 0);
            Matrix.translateM(transform, 0, offset + cursorOffset, 0, 0);
            segments.matrices[0].computeMatrices(transform, aTransform, series, ed);

            Matrix.setIdentityM(transform, 0);
            Matrix.translateM(transform, 0, cursorOffset, 0, 0);
            segments.matrices[1].computeMatrices(transform, aTransform, series, ed);

            segments.matrices[0].setViewport(0, cursor - 1);
            // When the window is fresh there are no older columns yet, so matrix 1 is switched off
            // and draw code skips it.
            if (atEnd) {
                segments.matrices[1].landscape = false;
            } else {
                segments.matrices[1].setViewport(cursor + 1, capacity);
            }
        } else {
            Matrix.setIdentityM(transform, 0);

            segments.matrices[0].computeMatrices(transform, aTransform, series, ed);
            segments.dirty = true;


            // Example: capacity 1000, cursor 900, visibleCount 200 gives 1100, which wraps to head
            // 100, so matrix 0 shows columns 100 to 899 and matrix 1 is off.
            int tailLandscape = cursor + visibleCount;
            if (tailLandscape >= capacity) {
                int headLandscape = tailLandscape - capacity;
                if (cursor < capacity) {
                    segments.matrices[0].setViewport(headLandscape, cursor - 1);
                } else {
                    segments.matrices[0].setViewport(headLandscape, capacity);
                }
                segments.matrices[1].landscape = false;
            } else {
                segments.matrices[0].setViewport(0, cursor - 1);
                if (atEnd) {
                    segments.matrices[1].landscape = false;
                } else {
                    segments.matrices[1].setViewport(tailLandscape, capacity);
                }

            }
        }

    }
}
