/*
 * Runs a wrapped Choreographer.FrameCallback once per display frame until stopped. start and stop
 * flip an AtomicBoolean, so repeated calls post or remove the callback only once. doFrame re-posts
 * itself after each delegated call while the flag stays set. Choreographer.getInstance returns a
 * per-thread instance, so start, stop and the callbacks belong on the same Looper thread.
 */
package ru.ixrevia.common.cardiogram;

import android.util.Log;
import android.view.Choreographer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrameScheduler implements Choreographer.FrameCallback {
    private final String tag = "ChoreographerScheduler";
    private final Choreographer.FrameCallback callback;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    public FrameScheduler(Choreographer.FrameCallback callback) {
        this.callback = callback;
    }

    /**
     * Calls the static releaseInstance by reflection, hence the null target. Every kind of failure
     * is only logged, so the caller always continues.
     */
    public void releaseChoreographer()  {
        try {
            Method release = Choreographer.class.getMethod("releaseInstance");
            release.invoke(null);
        } catch (NoSuchMethodException e) {
            Log.e(tag, "releaseChoreographer: ", e);
        } catch (IllegalAccessException e) {
            Log.e(tag, "releaseChoreographer: ", e);
        } catch (InvocationTargetException e) {
            Log.e(tag, "releaseChoreographer: ", e);
        } catch (Exception e) {
            Log.e(tag, "releaseChoreographer: ", e);
        }
    }

    public void start() {
        if (scheduled.compareAndSet(false, true)) {
            Choreographer choreographer = Choreographer.getInstance();
            choreographer.postFrameCallback(this);
        }
    }

    public void stop() {
        if (scheduled.compareAndSet(true, false)) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The flag check keeps a frame that was already dispatched from delegating or re-posting
        // after stop has cleared it.
        if (scheduled.get()) {
            callback.doFrame(frameTimeNanos);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }


}
