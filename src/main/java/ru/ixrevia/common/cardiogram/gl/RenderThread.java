/*
 * Runs OpenGL rendering on a dedicated thread with its own Looper. run prepares the looper and
 * creates the RenderHandler bound to it. It then builds an EglCore from a config set with
 * setPendingConfig, or from a default, and starts the GlRenderer. It loops until shutdown quits
 * the looper, then stops the frame scheduler and releases EGL. Region updates, reinitialisation
 * and handler messages run on this thread through the handler's queue, while region bounds and the
 * pending task go to the main thread through mainHandler.
 */
package ru.ixrevia.common.cardiogram.gl;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.grafika.gles10.CantFindGlConfigException;
import com.android.grafika.gles10.EglConfigInfo;
import com.android.grafika.gles10.EglCore;

import app.util.ErrorReporter;
import app.zoom.GlZoomListener;

import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLContext;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.StringPayloadException;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

class RenderThread extends Thread implements Choreographer.FrameCallback {

    private static volatile int threadCount = 0;
    private final SurfaceHolder surfaceHolder;
    private final GlZoomListener gestureRegistry;
    private final int width;
    private final int height;
    private volatile boolean active = false;
    private EglCore eglHelper;
    private volatile boolean running;
    private GlConfig pendingConfig;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read under this object's lock in startRenderer and posted to the main thread each time a
     * renderer starts, including after reinitialize, because it is never cleared.
     */
    private Runnable pendingTask;
    private final Context appContext;
    private Integer pendingValue;
    /**
     * Null until startRenderer runs, and again after shutdown or a failed reinitialize; callers
     * check it before use.
     */
    GlRenderer renderer;
    RenderHandler renderHandler;
    volatile RectF dirtyRect;

    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only queues a message, so the toggle runs on the render thread; returning false
            // leaves the event unconsumed.
            if (renderHandler != null) renderHandler.sendDoubleTap();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    RenderThread(SurfaceHolder sh, Context appContext, GlZoomListener gl,
                 int surfaceWidth, int surfaceHeight) {
        surfaceHolder = sh;
        this.appContext = appContext.getApplicationContext();
        // Each instance gets the next number, so the second thread is named "surface render thread
        // #2".
        setName(String.format(Locale.US, "%s #%d", "surface render thread", ++threadCount));
        setPriority(3);
        width = surfaceWidth;
        height = surfaceHeight;
        gestureRegistry = gl;
        gl.setDoubleTapListener(doubleTapListener);
    }

    private void startRenderer() {
        // Order matters: running is set before the pending task is posted, and size and LOD are
        // applied before init.
        renderer = new GlRenderer(eglHelper, surfaceHolder, appContext, renderHandler);
        renderer.setSurfaceCallback(gestureRegistry);
        Runnable runnable;
        synchronized (this) {
            running = true;
            runnable = pendingTask;
        }
        if (runnable != null) {
            mainHandler.post(runnable);
        }
        renderer.resize(width, height);
        if (pendingValue != null) renderer.setLod(pendingValue);
        renderer.init();
    }

    private void updateRegion(boolean[] value, RegionListener regionListener) {
        // Cleared first so that a missing renderer or layout leaves no stale bounds; getBounds
        // therefore receives null as its first argument.
        dirtyRect = null;
        if (renderer != null) {
            renderer.setVisibleLeads(value);
            Cardiogram layout = this.renderer.getLayout();
            if (layout != null) {
                this.dirtyRect = layout.getBounds(dirtyRect, value);
            }
        }
        // The local copy fixes the value the main-thread callback sees; with no bounds, the
        // listener is not called.
        RectF rect = dirtyRect;
        if (rect != null) {
            mainHandler.post(() -> regionListener.onRegionReady(rect));
        }
    }

    /**
     * Runs on the render thread through RenderHandler.postConfig. If the new EglCore cannot be
     * built, the error is reported and renderer stays null, so frames and renderer messages are
     * skipped.
     */
    public void reinitialize(GlConfig config) {
        if (renderer != null) renderer.destroy();
        renderer = null;
        eglHelper.release();
        try {
            eglHelper = new EglCore(config.eglConfig, config.position);
        } catch (CantFindGlConfigException e) {
            ErrorReporter.reportError(new StringPayloadException(e, e.description));
            return;
        }
        pendingValue = config.lod;
        startRenderer();
    }

    public EglConfigInfo getEglConfig() {
        return eglHelper == null ? null : eglHelper.getConfigInfo();
    }

    public EglConfigInfo[] getEglConfigs() {
        if (eglHelper == null)
            return null;
        List<EglConfigInfo> list = eglHelper.getConfigs();
        return list == null ? null : list.toArray(new EglConfigInfo[0]);
    }

    public RenderHandler getRenderHandler() {
        return renderHandler;
    }

    /**
     * Choreographer callback; GL errors of either exception type are reported instead of
     * propagating into the looper.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (renderer == null) return;
        try {
            renderer.doFrame(frameTimeNanos);
        } catch (GLException | com.android.grafika.gles10.GLException e) {
            CrashReporter.report(e);
        }
    }

    public int getFps() {
        return renderer == null ? 5 : renderer.getFps();
    }

    public RenderThread setPendingTask(Runnable task) {
        synchronized (this) {
            pendingTask = task;
        }
        return this;
    }

    /**
     * Queues the update so it runs on the render thread; renderHandler stays null until run has
     * started.
     */
    public void postRegionUpdate(final boolean[] value, final RegionListener l) {
        renderHandler.post(() -> updateRegion(value, l));
    }

    public interface RegionListener {

        void onRegionReady(RectF rect);
    }

    /**
     * Read once in run, before the EGL core is built; a config set after that has no effect unless
     * it is passed to reinitialize.
     */
    public RenderThread setPendingConfig(GlConfig glConfig) {
        synchronized (this) {
            pendingConfig = glConfig;
        }
        return this;
    }

    public void setRegion(OnDrawingStartedListener event) {
        if (renderer != null) renderer.setDrawingStartedListener(event);
    }

    /**
     * Destroys the renderer and clears the current context, ignoring failures there, then stops
     * the scheduler and quits the looper. quitSafely (API 18+) still delivers messages already
     * due, while quit drops all pending ones.
     */
    void shutdown(boolean reopen) {
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
            try {
                eglHelper.makeNothingCurrent();
            } catch (Exception e) {
                // no-op
            }
        }
        renderHandler.drawGrid();
        renderHandler.calcAaLine();
        if (Build.VERSION.SDK_INT >= 18) {
            Looper.myLooper().quitSafely();
        } else {
            Looper.myLooper().quit();
        }
    }

    void onSurfaceChanged(final int surfaceWidth, final int surfaceHeight) {
        Log.d("surface render thread", "surfaceChanged " + surfaceWidth + "x" + surfaceHeight);
        if (renderer != null) renderer.resize(surfaceWidth, surfaceHeight);
    }

    void onRedraw() {
        if (renderer != null) renderer.init();
    }

    @Override
    public void run() {
        Looper.prepare();
        renderHandler = new RenderHandler(this);

        // A failed pending config is reported but does not stop the thread; the default EglCore
        // below is tried next.
        if (pendingConfig != null) {
            try {
                eglHelper = new EglCore(pendingConfig.eglConfig, pendingConfig.position);
            } catch (CantFindGlConfigException e) {
                ErrorReporter.reportError(new StringPayloadException(e, e.description));
            }
            pendingValue = pendingConfig.lod;
        }
        if (eglHelper == null) {
            try {
                // Fallback with no shared context and FLAG_TRY_GLES3. If this fails too, the
                // thread returns without looping, so queued messages are never handled.
                eglHelper = new EglCore((EGLContext) null, EglCore.FLAG_TRY_GLES3);
            } catch (CantFindGlConfigException e) {
                CrashReporter.recordException(new StringPayloadException(e, e.description), null);
                return;
            }
        }

        startRenderer();
        try {
            // Blocks until shutdown or an exception ends the loop; in either case the cleanup
            // below runs.
            Looper.loop();
        } catch (Exception e) {
            Log.e("surface render thread", "run: exception in looper", e);
        }
        Log.d("surface render thread", "looper quit");

        try {
            renderHandler.drawGrid();
            eglHelper.release();
            // running is cleared under the same lock startRenderer uses to set it.
            synchronized (this) {
                running = false;
                renderHandler.calcAaLine();
            }
        } catch (Exception e) {
            Log.e("surface render thread", "run: ", e);
        }
    }
}
