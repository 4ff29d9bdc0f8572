/*
 * Builds and draws the background grid for every channel of a series. run, as a GlTask, has a
 * GridBuilder place vertical and horizontal lines for each channel into five LineBuilders, grouped
 * by weight, and then turns each one into a GridMesh for ZoomAaLineProgram. drawGrid uploads one
 * matrix and then draws the meshes in order from thinnest to baseline, switching color uniforms
 * between groups. childRenderers reports the build and program loading as pending tasks.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;
import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.model.Theme;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.program.ZoomAaLineProgram;
import ru.ixrevia.common.cardiogram.gl.series.Series;
import ru.ixrevia.common.cardiogram.gl.series.SeriesSample;

public class GridRenderer implements GlTask {


    /**
     * Line thicknesses for the minor, medium and major tick meshes; the label lines reuse the
     * major width.
     */
    float minorWidth = 0.012f;
    float mediumWidth = 0.028f;
    float majorWidth = 0.04f;


    final float rightEdge;
    final float topEdge;
    final float bottomEdge;


    private GridMesh minorTicks;
    private GridMesh mediumTicks;
    private GridMesh majorTicks;
    private GridMesh labelTicks;
    private GridMesh baseline;


    private boolean ready;


    Theme viewState;


    private final ZoomAaLineProgram gridProgram;
    Series series;

    public GridRenderer(ProgramCache pool, Series series, Theme viewState) {
        rightEdge = 1 + series.getVisibleWidth();
        bottomEdge = series.getMinY() - 0.05f;
        topEdge = series.getMaxY() + 0.05f;

        this.series = series;
        this.gridProgram = pool.get(ZoomAaLineProgram.class, ZoomAaLineProgram::new);
        this.viewState = viewState;
    }

    /**
     * Does nothing until the meshes are built and the program is loaded. Each color uniform must
     * be set before the meshes drawn in it: grid color for ticks, label color for label lines,
     * separator color for the baseline.
     */
    public void drawGrid(float zoomScale, float[] matrix) throws GLException {
        if (!ready || !gridProgram.isLoaded()) return;

        gridProgram.enable();
        // One MVP matrix serves every mesh; only the color uniform changes between groups.
        GLES20.glUniformMatrix4fv(gridProgram.mvpMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform3fv(gridProgram.colorLocation, 1, viewState.gridColor, 0);
        minorTicks.draw(zoomScale);
        mediumTicks.draw(zoomScale);
        majorTicks.draw(zoomScale);
        GLES20.glUniform3fv(gridProgram.colorLocation, 1, viewState.labelColor, 0);
        labelTicks.draw(zoomScale);
        GlUtils.checkGlError("draw grid");

        GLES20.glUniform3fv(gridProgram.colorLocation, 1, viewState.separatorColor, 0);
        GlUtils.checkGlError("draw grid");
        baseline.draw(zoomScale);
        gridProgram.disable();
        GlUtils.checkGlError("draw grid");
    }

    /**
     * Holds this renderer until its meshes are built and the grid program until it is loaded.
     */
    public Collection<? extends GlTask> childRenderers() {
        List<GlTask> renderers = new ArrayList<>(2);
        if (!ready) renderers.add(this);
        if (!gridProgram.isLoaded()) renderers.add(gridProgram);
        return renderers;
    }


    public boolean isReady() {
        return ready;
    }


    /**
     * Every channel adds its lines to the same builders, so each weight class becomes one mesh for
     * the whole series.
     */
    @Override
    public void run() {
        int channelCount = series.getSamples().length;

        GridBuilder gridBuilder = new GridBuilder(series);

        for (int i = 0; i < channelCount; i++) {
            gridBuilder.addGridLines(i);
        }

        minorTicks = gridBuilder.minorTicks.build(series, gridProgram);
        mediumTicks = gridBuilder.mediumTicks.build(series, gridProgram);
        majorTicks = gridBuilder.majorTicks.build(series, gridProgram);
        labelTicks = gridBuilder.bigTicks.build(series, gridProgram);
        baseline = gridBuilder.baseline.build(series, gridProgram);
        ready = true;
    }


    public void release() {

        if (minorTicks != null) {
            minorTicks.release();
        }
        if (mediumTicks != null) {
            mediumTicks.release();
        }
        if (majorTicks != null) {
            majorTicks.release();
        }
        if (labelTicks != null) {
            labelTicks.release();
        }
        if (baseline != null) {
            baseline.release();
        }
    }


    /**
     * Collects segments per weight class; the second LineBuilder argument rises from -0.9 for
     * minor ticks to -0.5 for the baseline.
     */
    private class GridBuilder {
        final LineBuilder minorTicks = new LineBuilder(minorWidth, -0.9f);
        final LineBuilder mediumTicks = new LineBuilder(mediumWidth, -0.8f);
        final LineBuilder majorTicks = new LineBuilder(majorWidth, -0.7f);
        final LineBuilder bigTicks = new LineBuilder(majorWidth, -0.6f);
        final LineBuilder baseline = new LineBuilder(0.05f, -0.5f);

        private final Series series;

        public GridBuilder(Series series) {
            this.series = series;
        }

        /**
         * Picks the weight from the line index: 0, 10 and 20 are major, 5 and 15 medium, the rest
         * minor. Both ends are shifted by hoffset.
         */
        private void addTick(int position, float x0, float y0, float x1, float y1, float hoffset) {
            float y0c = y0 + hoffset;
            float y1c = y1 + hoffset;
            if (position % 10 == 0)
                majorTicks.addSegment(x0, y0c, x1, y1c);
            else if (position % 5 == 0) {
                mediumTicks.addSegment(x0, y0c, x1, y1c);
            } else {
                minorTicks.addSegment(x0, y0c, x1, y1c);
            }
        }

        public void addGridLines(int seriesIdx) {
            float rightEdge = 1 + series.getVisibleWidth();
            SeriesSample seriesSample = series.getSample(seriesIdx);
            float x0;
            float x1;
            float y0;
            float y1;
            // Inverted series pad the vertical lines by 0.05 at each end.
            final float bottom = seriesSample.minOffset - (series.isInverted() ? 0.05f : 0);
            final float top = seriesSample.maxOffset + (series.isInverted() ? 0.05f : 0);
            final float xGridStep = 0.1f;
            final float yGridStep = 0.1f;
            float hoffset = seriesSample.center;

            int si = 0;


            // x is computed as step times index, not by repeated addition, so rounding does not
            // build up; lines fall at 0, 0.1, 0.2 and so on while x is below rightEdge.
            for (x0 = 0; x0 < rightEdge; si++, x0 = xGridStep * si) {
                x1 = x0;
                y0 = bottom;
                y1 = top;
                addTick(si, x0, y0, x1, y1, hoffset);

            }

            // Centered series start at 0.1, because their zero line is added separately to
            // bigTicks below.
            int li = series.isCentered() ? 1 : 0;
            for (y0 = li * yGridStep; y0 < top; li++, y0 = li * yGridStep) {
                x0 = 0;
                x1 = rightEdge;
                y1 = y0;
                addTick(li, x0, y0, x1, y1, hoffset);
            }

            int ri = 1;
            // Lines below the center go down in 0.1 steps; each stays at y 0 and is moved by
            // hoffset + ry, with ri from 1 setting its weight.
            for (float ry = -yGridStep; ry >= bottom; ri++, ry = -ri * yGridStep) {
                x0 = 0;
                y0 = 0;
                x1 = rightEdge;
                y1 = 0;

                addTick(ri, x0, y0, x1, y1, hoffset + ry);
            }


            // The baseline sits 0.025 below the channel minimum, inside the 0.05 padding added for
            // inverted series.
            if (series.isInverted()) {
                float y = seriesSample.minOffset - 0.025f + hoffset;
                baseline.addSegment(
                        0, y,
                        rightEdge, y
                );
            }

            if (series.isCentered()) {
                bigTicks.addSegment(
                        0, hoffset,
                        rightEdge, hoffset
                );
            }
        }


    }
}
