/*
 * Routes commands to a RenderThread through its looper: the send methods enqueue Message codes
 * that handleMessage applies to the thread's GlRenderer, and the post methods enqueue lambdas
 * directly. Only a weak reference to the thread is kept, so code that needs the thread looks it up
 * first and drops the work once the thread is gone. The handler also drives a FrameScheduler built
 * on the same thread and observes a ResearchPresenter, turning some of its notifications into
 * further queued messages.
 */
package ru.ixrevia.common.cardiogram.gl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.grafika.gles10.EglConfigInfo;

import app.channel.SessionState;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;

import java.lang.ref.WeakReference;

import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.FrameScheduler;
import ru.ixrevia.common.research.ResearchPresenter;

/**
 * Message handler of the render thread; forwards commands to the renderer.
 */
public class RenderHandler extends Handler implements ResearchObserver {
    /**
     * Held weakly: once the thread is collected, get returns null and the callers below drop their
     * work.
     */
    private WeakReference<RenderThread> renderThreadRef;
    private final FrameScheduler drawer;
    /**
     * Set by attachSource and cleared on shutdown; onNotification and notifyDataDelayFinished read
     * it.
     */
    private ResearchPresenter viewSource;

    /**
     * The implicit Handler constructor binds to the calling thread's looper, so this must run on a
     * thread that has prepared one. RenderThread.run builds it right after Looper.prepare.
     */
    public RenderHandler(RenderThread rt) {
        renderThreadRef = new WeakReference<>(rt);
        drawer = new FrameScheduler(rt);
    }

    public void scheduleFrame() {
        // Queues runFrame rather than calling it, so it runs after messages already in the queue.
        post(this::runFrame);
    }

    public void postCardiogramDraw() {
        post(drawer::stop);
    }

    /**
     * Starts the scheduler, then queues one doFrame whose timestamp is taken when that lambda
     * runs, behind any work queued in the meantime.
     */
    private void runFrame() {
        drawer.start();
        RenderThread rt;
        if ((rt = getRenderThread()) == null) return;
        post(() -> rt.doFrame(System.nanoTime()));
    }

    public void sendSurfaceChanged(final int format, final int width,
            final int height) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    public void sendRedraw() {
        sendMessage(obtainMessage(MSG_REDRAW_FRAME));
    }

    public void sendDoubleTap() {
        sendMessage(obtainMessage(MSG_DOUBLE_TAP));
    }

    /**
     * Sends MSG_UPDATE_SHOW_GRID, which starts the FrameScheduler; sendGrid sends
     * MSG_UPDATE_HIDE_GRID, which stops it.
     */
    public void sendFill() {
        sendMessage(obtainMessage(MSG_UPDATE_SHOW_GRID));
    }

    /**
     * The float is boxed into obj and handleMessage unboxes it with a (float) cast, so any other
     * sender of MSG_SCALE must also supply a Float.
     */
    public void sendScale(float scale) {
        sendMessage(obtainMessage(MSG_SCALE, scale));
    }

    /**
     * Stores the presenter for later notifications and for removal on shutdown, then registers as
     * an observer and announces the attachment.
     */
    public void attachSource(ResearchPresenter presenter) {
        viewSource = presenter;
        presenter.addObserver(this);
        presenter.sendNotification(ResearchNotification.AttachedToView);
    }

    /**
     * Called by RenderThread during shutdown and again after its loop ends; it stops the scheduler
     * directly instead of through the queue.
     */
    void drawGrid() {
        drawer.stop();
    }

    public EglConfigInfo getEglConfig() {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.handleMessage: weak ref is null");
            return null;
        }

        return rt.getEglConfig();
    }

    public EglConfigInfo[] getEglConfigs() {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.handleMessage: weak ref is null");
            return null;
        }

        return rt.getEglConfigs();
    }

    private RenderThread getRenderThreadQuiet() {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.handleMessage: weak ref is null");
        }

        return rt;
    }

    /**
     * Falls back to 5 when the thread is gone, the same default RenderThread.getFps gives when
     * there is no renderer.
     */
    public int getFps() {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.handleMessage: weak ref is null");
            return 5;
        }

        return rt.getFps();
    }

    @Override
    public void handleMessage(Message inputMessage) {
        int what = inputMessage.what;
        Log.d("glHandler", "RenderHandler ["+this+"]: what="+what);

        RenderThread rt;
        // Messages that arrive after the thread is collected are dropped, with a warning that
        // carries a stack trace.
        if ((rt = getRenderThread()) == null) return;

        switch (what) {
            case MSG_SURFACE_CHANGED:
                rt.onSurfaceChanged(inputMessage.arg1, inputMessage.arg2);
                break;
            case MSG_REDRAW_FRAME:
                rt.onRedraw();
                break;
            // obj must be a CardiogramParams, as sendPayload supplies.
            case MSG_UPDATE_PAYLOAD: {
                GlRenderer r = rt.renderer;
                if (r != null) r.setModel((CardiogramParams) inputMessage.obj);
                break;
            }
            case MSG_UPDATE_TIME:
                if (rt.renderer != null) {
                    // obj is the Long boxed by sendFrameTime; any other type here would throw a
                    // ClassCastException.
                    long time = (long) inputMessage.obj;
                    rt.renderer.setTime(time);
                }
                break;
            case MSG_UPDATE_SHOW_GRID:
                drawer.start();
                break;
            case MSG_UPDATE_HIDE_GRID:
                drawer.stop();
                break;
            case MSG_UPDATE_ALPHA:
                GlRenderer r1 = rt.renderer;
                if (r1 != null) r1.setSpeed(inputMessage.arg1);
                break;
            case MSG_SCALE: {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    r2.setVoltageScale((float) inputMessage.obj);
                }
                break;
            }
            case MSG_UPDATE_ENABLED:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    // sendEnabled encodes true as 1, but here any nonzero arg1 counts as enabled.
                    r2.setScrolling(inputMessage.arg1 != 0);
                }
                break;
            }
            case MSG_UPDATE_VISIBLE:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    // Only exactly 1 counts as visible; sendVisible sends either 1 or 0.
                    r2.setShowLabels(inputMessage.arg1 == 1);
                }
                break;
            }
            case MSG_UPDATE_FAST_FORWARD:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    r2.refreshLayout();
                }
                break;
            }
            case MSG_START_PRESENTATION_DELAY:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    r2.resumeSweep();
                }
                // The sweep resumed above is paused by MSG_STOP_PRESENTATION_DELAY 500 ms later,
                // and that message is queued even when the renderer was null here.
                sendMessageDelayed(obtainMessage(MSG_STOP_PRESENTATION_DELAY), 500);
                break;
            }
            case MSG_STOP_PRESENTATION_DELAY:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    r2.pauseSweep();
                }
                break;
            }
            case MSG_SHUTDOWN:
            {
                // rt.shutdown quits this looper, and detaching from the presenter afterwards stops
                // its notifications from queuing more messages.
                rt.shutdown(inputMessage.arg1 != 0);
                if (viewSource != null) {
                    viewSource.removeObserver(this);
                    viewSource = null;
                }
                break;
            }
            case MSG_DOUBLE_TAP:
            {
                GlRenderer r2 = rt.renderer;
                if (r2 != null) {
                    r2.toggleRunning();
                }
                break;
            }
            case MSG_START_PRESENTATION:
            {
                GlRenderer r = rt.renderer;
                if (r != null) r.enableRunning();
                break;
            }
            case MSG_UNAWARE: {
                GlRenderer r = rt.renderer;
                if (r != null) {
                    r.pauseRenderer();
                }
            }
            break;
            default:
                // An unknown code throws out of Looper.loop; RenderThread.run catches that, leaves
                // the loop and runs its cleanup.
                throw new RuntimeException("unknown message " + what);
        }
    }

    /**
     * Unlike getRenderThreadQuiet, this logs with a fresh exception so the warning carries a stack
     * trace.
     */
    private RenderThread getRenderThread() {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.getThread: weak ref is null", new RuntimeException());
            return null;
        }

        return rt;
    }

    /**
     * Copies the field to a local so the null check and the call use the same reference.
     */
    public void notifyDataDelayFinished() {
        ResearchPresenter source = viewSource;
        if (source != null) source.sendNotification(ResearchNotification.DataDelayFinished);
    }

    /**
     * Runs reinitialize on the render thread, replacing the EGL core and the renderer.
     */
    public void postConfig(GlConfig config) {
        post(() -> applyConfig(config));
    }

    public void postEvent(OnDrawingStartedListener event) {
        post(() -> dispatchEvent(event));
    }

    private void applyConfig(GlConfig config) {
        RenderThread rt = renderThreadRef.get();
        if (rt == null) {
            Log.w(RenderHandler.class.getSimpleName(), "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        rt.reinitialize(config);
    }

    private void dispatchEvent(OnDrawingStartedListener event) {
        RenderThread rt = getRenderThreadQuiet();
        if (rt == null) return;
        rt.setRegion(event);
    }

    /**
     * Like drawGrid, called by RenderThread on shutdown and again, under its lock, after the loop
     * ends.
     */
    void calcAaLine() {
        drawer.releaseChoreographer();
    }

    @Override
    public void onStatusChanged(ObservableResearch presenter, SessionState old, SessionState value) {
        // empty
    }

    @Override
    public void onNotification(ObservableResearch presenter, ResearchNotification notification) {
        // Notifications are ignored while there is no thread or no renderer.
        RenderThread rt = renderThreadRef.get();
        if (rt == null) return;
        if (rt.renderer == null) return;

        switch (notification) {
            // Queues presentation start first, then the delay that resumes the sweep and pauses it
            // 500 ms later; both run in that order on the render thread.
            case ExpectPresentationDataDelay:
                sendPresentationStart();
                sendDataDelay();
                break;
            case RequestCardiogramFastForward:
                long sessionDuration = viewSource.getDuration();
                sendFrameTime(sessionDuration);
                break;
        }
    }

    private void sendPresentationStart() {
        sendMessage(obtainMessage(MSG_START_PRESENTATION));
    }

    /**
     * Codes must stay distinct for the switch to compile; each sender below obtains one and
     * handleMessage dispatches on it.
     */
    private static final int MSG_START_PRESENTATION         = 18;
    private static final int MSG_SURFACE_CHANGED            = 1;
    private static final int MSG_REDRAW_FRAME               = 0;
    private static final int MSG_UPDATE_PAYLOAD             = 5;
    private static final int MSG_UPDATE_TIME                = 15;
    private static final int MSG_UPDATE_ENABLED             = 8;
    private static final int MSG_UPDATE_VISIBLE             = 14;
    private static final int MSG_UPDATE_ALPHA               = 6;
    private static final int MSG_STOP_PRESENTATION_DELAY    = 17;
    private static final int MSG_START_PRESENTATION_DELAY   = 16;
    private static final int MSG_UPDATE_SHOW_GRID           = 4;
    private static final int MSG_UPDATE_HIDE_GRID           = 3;
    private static final int MSG_UPDATE_FAST_FORWARD        = 12;
    private static final int MSG_SHUTDOWN                   = 13;
    private static final int MSG_SCALE                      = 7;
    private static final int MSG_DOUBLE_TAP                 = 11;
    private static final int MSG_UNAWARE                    = 19;

    public void sendPayload(CardiogramParams model) {
        sendMessage(obtainMessage(MSG_UPDATE_PAYLOAD, model));
    }

    public void sendFrameTime(long time) {
        sendMessage(obtainMessage(MSG_UPDATE_TIME, time));
    }

    public void sendDataDelay() {
        sendMessage(obtainMessage(MSG_START_PRESENTATION_DELAY));
    }

    public void sendGrid() {
        sendMessage(obtainMessage(MSG_UPDATE_HIDE_GRID));
    }

    public void sendFastForward() {
        sendMessage(obtainMessage(MSG_UPDATE_FAST_FORWARD));
    }

    public void sendEnabled(boolean value) {
        sendMessage(obtainMessage(MSG_UPDATE_ENABLED, value ? 1 : 0, 0));
    }

    public void sendVisible(boolean value) {
        sendMessage(obtainMessage(MSG_UPDATE_VISIBLE, value ? 1 : 0, 0));
    }

    public void sendAlpha(int value) {
        sendMessage(obtainMessage(MSG_UPDATE_ALPHA, value, 0));
    }

    public void sendStop(boolean reopen) {
        sendMessage(obtainMessage(MSG_SHUTDOWN, reopen ? 1 : 0, 0));
    }
}
