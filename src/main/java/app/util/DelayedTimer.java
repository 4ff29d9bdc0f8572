/*
 * One-shot timer that calls back on the main thread after delayMs unless cancelled first. cancel
 * only clears running and leaves the posted runnable queued. When the runnable runs, fireIfRunning
 * checks running under the lock and invokes the callback outside it.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class DelayedTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final DelayedTimer.Callback callback;
    private boolean running;
    private boolean fired;

    public DelayedTimer(long delayMs, DelayedTimer.Callback callback) {
        this.callback = callback;
        this.delayMs = delayMs;
    }

    private void fireIfRunning() {
        boolean fire;
        synchronized (this) {
            fire = this.fired = this.running;
        }

        if (fire) {
            this.callback.onTimeout();
        }

    }

    public void cancel() {
        synchronized (this) {
            this.running = false;
        }

    }

    /**
     * Each call posts its own runnable, so calling start again before the delay passes gives one
     * callback per pending post.
     */
    public DelayedTimer start() {
        this.running = true;
        this.fired = false;
        this.handler.postDelayed(() -> {
            this.fireIfRunning();
        }, this.delayMs);
        return this;
    }

    public interface Callback {
        void onTimeout();
    }
}
