/*
 * The view itself runs on the main thread and never touches GL. Each setter stores its value first
 * and messages the render thread only when a handler exists, so values set before the thread
 * starts or while it is gone are kept. The first surfaceChanged with a size starts a RenderThread,
 * passing the pending config and sendState as its start task. surfaceDestroyed clears and joins
 * it, so the next surfaceChanged starts a fresh one.
 */
package ru.ixrevia.common.cardiogram.gl;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.grafika.gles10.EglConfigInfo;

import app.zoom.GlZoomListener;
import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.CardiogramView;
import ru.ixrevia.common.research.ResearchPresenter;

/**
 * The live cardiogram drawn with OpenGL ES. A RenderThread lives while the surface exists; every
 * setting is kept here and sent to it as a message, and resent whenever a renderer starts.
 */
public class GlCardiogramView extends SurfaceView implements CardiogramView, SurfaceHolder.Callback {
    /**
     * Level of detail reported while no config was chosen: Unknown, the renderer picks the
     * preset itself.
     */
    private static final int DEFAULT_LOD = 5;

    /**
     * Created once and passed to every RenderThread of this view, so the same listener outlives
     * surface recreation.
     */
    private final GlZoomListener zoomListener;
    /**
     * Null between surfaceDestroyed and the next surfaceChanged.
     */
    private RenderThread renderThread;
    private CardiogramParams params;
    private ResearchPresenter presenter;
    private GlConfig glConfig;
    private OnDrawingStartedListener drawingStartedListener;
    /**
     * Kept so that sendState repeats sendGrid for a renderer started after onPause.
     */
    private boolean paused;

    public GlCardiogramView(Context context) {
        super(context);
        getHolder().addCallback(this);
        zoomListener = new GlZoomListener(this, true);
    }

    private RenderHandler getRenderHandler() {
        // Read once into a local, so the null check and the call use the same thread object.
        RenderThread rt = renderThread;
        return rt == null ? null : rt.getRenderHandler();
    }

    /**
     * Runs on the main thread each time a renderer has started: hands it the current state.
     */
    private void sendState() {
        RenderThread rt = renderThread;
        RenderHandler handler = getRenderHandler();
        if (handler == null) return;
        if (params != null) {
            handler.sendPayload(params.copy());
            // The same region update as in applyParams, so the zoom bounds are set again for each
            // new renderer.
            rt.postRegionUpdate(params.selectedLeads, zoomListener::setBounds);
        }
        if (drawingStartedListener != null) {
            handler.postEvent(drawingStartedListener);
        }
        if (presenter != null) {
            handler.attachSource(presenter);
        }
        if (paused) {
            handler.sendGrid();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The thread starts once the size is known, in surfaceChanged.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RenderHandler handler = getRenderHandler();
        // Only the first size after creation starts a thread; later calls report the new size to
        // the running one.
        if (renderThread == null) {
            renderThread = new RenderThread(holder, getContext(), zoomListener, width, height)
                    .setPendingConfig(glConfig)
                    .setPendingTask(this::sendState);
            renderThread.start();
        } else if (handler != null) {
            handler.sendSurfaceChanged(format, width, height);
            if (params != null) {
                renderThread.postRegionUpdate(params.selectedLeads, zoomListener::setBounds);
            }
        }
    }

    /**
     * Stops the thread and waits for it, so that nothing draws on the surface once it is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        RenderThread rt = renderThread;
        // Cleared first, so the next surfaceChanged creates a new thread instead of messaging this
        // one.
        renderThread = null;
        if (rt == null) return;
        RenderHandler handler = rt.getRenderHandler();
        if (handler != null) {
            handler.sendStop(false);
        }
        try {
            rt.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the thread may then still be running.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void applyParams(CardiogramParams bundle) {
        // Stored even without a thread, so sendState can replay it once a renderer starts.
        params = bundle.copy();
        RenderHandler handler = getRenderHandler();
        if (handler != null) {
            handler.sendPayload(params.copy());
            renderThread.postRegionUpdate(params.selectedLeads, zoomListener::setBounds);
        }
    }

    @Override
    public void setSpeed(int speed) {
        // Before the first applyParams there is no params object, so the speed reaches only a
        // running renderer and is not replayed later; the three setters below behave the same way.
        if (params != null) params.speed = speed;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendAlpha(speed);
    }

    @Override
    public void setVoltageScale(float scale) {
        if (params != null) params.voltageScale = scale;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendScale(scale);
    }

    @Override
    public void setScrollingCardiogram(boolean scrolling) {
        if (params != null) params.scrolling = scrolling;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendEnabled(scrolling);
    }

    @Override
    public void setShowLabels(boolean showLabels) {
        if (params != null) params.showLabels = showLabels;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendVisible(showLabels);
    }

    @Override
    public void setObservableResearchStatus(ResearchPresenter status) {
        presenter = status;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.attachSource(status);
    }

    @Override
    public void onPause() {
        paused = true;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendGrid();
    }

    @Override
    public void onResume() {
        paused = false;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.sendFill();
    }

    /**
     * checkRebuildNeeded: the renderer is rebuilt only if the config differs from the one in use.
     */
    public void applyConfig(GlConfig config, boolean checkRebuildNeeded) {
        // Example: same lod and an EGL config equal to the one the handler reports, so only the
        // field is replaced and nothing is posted. Without a handler getEglConfig returns null,
        // the check fails, and the config is stored for the next thread.
        if (checkRebuildNeeded && glConfig != null && config.lod == glConfig.lod
                && config.eglConfig != null && config.eglConfig.equals(getEglConfig())) {
            glConfig = config;
            return;
        }
        glConfig = config;
        RenderHandler handler = getRenderHandler();
        if (handler != null) {
            handler.postConfig(config);
        }
    }

    public int getLod() {
        return glConfig == null ? DEFAULT_LOD : glConfig.lod;
    }

    /**
     * Posted at once if a renderer runs; otherwise sendState posts it when one starts.
     */
    public void setOnDrawingStartedCallback(OnDrawingStartedListener callback) {
        drawingStartedListener = callback;
        RenderHandler handler = getRenderHandler();
        if (handler != null) handler.postEvent(callback);
    }

    public EglConfigInfo getEglConfig() {
        RenderHandler handler = getRenderHandler();
        // Null while no thread or handler exists, for example before the first surfaceChanged.
        return handler == null ? null : handler.getEglConfig();
    }

    public EglConfigInfo[] getEglConfigs() {
        RenderHandler handler = getRenderHandler();
        return handler == null ? null : handler.getEglConfigs();
    }
}
