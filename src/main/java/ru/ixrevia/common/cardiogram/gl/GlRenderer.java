package ru.ixrevia.common.cardiogram.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.android.grafika.gles10.EglCore;
import com.android.grafika.gles10.GLException;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLSurface;

import app.zoom.GlZoomListener;
import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.PeakWatcher;
import ru.ixrevia.common.cardiogram.SweepCalculator;
import ru.ixrevia.common.cardiogram.gl.model.ChartAtlas;
import ru.ixrevia.common.cardiogram.gl.model.FailReasonStore;
import ru.ixrevia.common.cardiogram.gl.model.GlKnownFailException;
import ru.ixrevia.common.cardiogram.gl.model.Theme;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.render.ChartRenderer;
import ru.ixrevia.common.cardiogram.gl.render.GridRenderer;
import ru.ixrevia.common.cardiogram.gl.render.LabelRenderer;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;
import ru.ixrevia.common.cardiogram.gl.series.Series;

/**
 * Draws the live cardiogram on the render thread: each frame takes the samples due from the
 * stream (SweepCalculator), feeds them to the chart renderers' vertex buffers and draws grid,
 * trace, feature marks and lead labels under the user's zoom. Every method must be called on the
 * render thread, which owns the EGL context.
 */
class GlRenderer {
    private final EglCore egl;
    private final SurfaceHolder surfaceHolder;
    private final Context context;
    private final RenderHandler renderHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FrameStats stats = new FrameStats();
    private final ProgramCache programs;
    private final ChartRenderer chart;
    private final LabelRenderer labels;
    private final FailReasonStore failReasons;
    private final PeakWatcher peakWatcher = new PeakWatcher();
    private final float[] zoomMatrix = new float[16];
    private final float[] sceneMatrix = new float[16];

    private EGLSurface surface;
    private GlZoomListener zoomListener;
    private int width;
    private int height;
    private Integer lod;
    private CardiogramParams params;
    private Series series;
    private SweepCalculator sweep;
    private ChartAtlas atlas;
    private GridRenderer grid;
    private Theme theme;
    private boolean[] visibleLeads;
    private OnDrawingStartedListener drawingStartedListener;
    private boolean drawingStarted;
    /**
     * False while the picture is frozen (double tap): frames are drawn, no samples are taken.
     */
    private boolean running = true;

    GlRenderer(EglCore egl, SurfaceHolder surfaceHolder, Context context, RenderHandler renderHandler) {
        this.egl = egl;
        this.surfaceHolder = surfaceHolder;
        this.context = context;
        this.renderHandler = renderHandler;
        programs = new ProgramCache(context);
        chart = new ChartRenderer(programs, stats);
        labels = new LabelRenderer(programs);
        failReasons = new FailReasonStore(context);
        Matrix.setIdentityM(zoomMatrix, 0);
    }

    /**
     * The zoom and pan of the user's gestures.
     */
    void setSurfaceCallback(GlZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (surface != null) {
            rebuildLayout();
        }
    }

    /**
     * null: the quality follows the failures recorded for this device.
     */
    void setLod(Integer lod) {
        this.lod = lod;
        if (surface != null) {
            rebuildLayout();
        }
    }

    /**
     * Makes the window surface current, sets the GL state, builds what the params describe and
     * starts the frame loop.
     */
    void init() {
        if (surface == null) {
            surface = egl.createWindowSurface(surfaceHolder);
        }
        egl.makeCurrent(surface);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        rebuildLayout();
        renderHandler.scheduleFrame();
    }

    void destroy() {
        renderHandler.postCardiogramDraw();
        chart.release();
        labels.release();
        if (grid != null) {
            grid.release();
        }
        peakWatcher.stop();
        if (surface != null) {
            egl.makeNothingCurrent();
            egl.releaseSurface(surface);
            surface = null;
        }
    }

    int getFps() {
        return stats.getFps();
    }

    Cardiogram getLayout() {
        return series;
    }

    void setDrawingStartedListener(OnDrawingStartedListener listener) {
        this.drawingStartedListener = listener;
        if (drawingStarted && listener != null) {
            mainHandler.post(listener::onDrawingStarted);
        }
    }

    void setModel(CardiogramParams params) {
        this.params = params;
        this.visibleLeads = params.selectedLeads;
        rebuildLayout();
    }

    /**
     * Fast forward to the session time: the backlog of the stream is dropped, so the sweep shows
     * live data again.
     */
    void setTime(long time) {
        if (sweep != null) {
            sweep.reset();
        }
    }

    void setSpeed(int speed) {
        if (params == null) return;
        params.speed = speed;
        rebuildLayout();
    }

    void setVoltageScale(float scale) {
        if (params == null) return;
        params.voltageScale = scale;
        rebuildLayout();
    }

    void setScrolling(boolean scrolling) {
        if (params == null) return;
        params.scrolling = scrolling;
        chart.setScrolling(scrolling);
    }

    void setShowLabels(boolean showLabels) {
        if (params == null) return;
        params.showLabels = showLabels;
        rebuildLayout();
    }

    /**
     * Restacks the bands of the shown leads; the grid follows them.
     */
    void setVisibleLeads(boolean[] leads) {
        visibleLeads = leads;
        if (params != null) {
            params.selectedLeads = leads;
        }
        if (series != null) {
            series.layout(leads);
            replaceGrid();
        }
    }

    void refreshLayout() {
        rebuildLayout();
    }

    /**
     * A data delay is expected: stalls of the stream are watched for.
     */
    void resumeSweep() {
        if (sweep != null) sweep.startRendering();
    }

    /**
     * The sweep waits until enough data is buffered, then reports the end of the delay.
     */
    void pauseSweep() {
        if (sweep != null) sweep.pauseRendering();
    }

    void toggleRunning() {
        running = !running;
    }

    void enableRunning() {
        running = true;
    }

    void pauseRenderer() {
        running = false;
    }

    /**
     * Builds the series for the current params and surface size, and hands it with a new sweep
     * over the stream to every renderer. The sweep starts anew (its ring length is the width).
     */
    private void rebuildLayout() {
        if (params == null || width <= 0 || height <= 0 || surface == null) {
            return;
        }
        series = new Series(params.dataProcessor.getOwner());
        series.configure(context.getResources().getDisplayMetrics(), params, width, height);
        theme = failReasons.buildSkin(params, lod);
        sweep = new SweepCalculator(params.dataProcessor, stats);
        sweep.addSamples(series.getColumns());
        if (atlas == null) {
            atlas = new ChartAtlas(context, series.getLeads());
        }
        chart.setData(series, sweep, atlas, theme);
        chart.setScrolling(params.scrolling);
        labels.setData(series, atlas);
        replaceGrid();
    }

    private void replaceGrid() {
        if (grid != null) {
            grid.release();
        }
        grid = new GridRenderer(programs, series, theme);
    }

    /**
     * Runs the GL work the renderers still wait for (programs, buffers, textures).
     */
    private void runPendingTasks() throws GLException {
        List<GlTask> tasks = new ArrayList<>();
        tasks.addAll(grid.childRenderers());
        // The chart lists its trace task whether or not it ran (running it again would drop the
        // trace's buffers), so its tasks run only until it is ready.
        if (!chart.isReady()) {
            tasks.addAll(chart.childRenderers());
        }
        tasks.addAll(labels.getChildren());
        for (GlTask task : tasks) {
            task.run();
        }
    }

    void doFrame(long frameTimeNanos) throws GLException {
        if (surface == null || series == null) {
            return;
        }
        stats.startRender();
        runPendingTasks();

        SampleWindow window = null;
        if (running && chart.isReady()) {
            window = sweep.advance(frameTimeNanos);
            chart.update(window);
            peakWatcher.onSamplesReceived(window);
            if (window.pendingEvent) {
                window.pendingEvent = false;
                renderHandler.notifyDataDelayFinished();
            }
        }

        if (zoomListener != null) {
            zoomListener.getMatrix(zoomMatrix);
        }
        float zoom = zoomMatrix[0];
        Matrix.multiplyMM(sceneMatrix, 0, zoomMatrix, 0, series.getProjection(), 0);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(theme.backgroundColor[0], theme.backgroundColor[1], theme.backgroundColor[2], 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        stats.startGrid();
        grid.drawGrid(zoom, sceneMatrix);
        stats.endGrid();

        if (chart.isReady()) {
            try {
                chart.draw(zoomMatrix, visibleLeads, zoom, params.showLabels);
            } catch (GlKnownFailException e) {
                // Remembered for this device; the next layout uses the simpler preset.
                failReasons.recordFailure(params, e.getKind());
                lod = null;
                rebuildLayout();
                return;
            }
        }
        labels.draw(sceneMatrix, visibleLeads, params.scrolling);

        egl.swapBuffers(surface);
        stats.endFrame();

        if (!drawingStarted && window != null && window.totalSamples > 0) {
            drawingStarted = true;
            final OnDrawingStartedListener listener = drawingStartedListener;
            if (listener != null) {
                mainHandler.post(listener::onDrawingStarted);
            }
        }
    }
}
