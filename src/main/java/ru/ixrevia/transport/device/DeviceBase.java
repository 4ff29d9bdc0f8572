/*
 * Base device that manages opening and exclusive use. open runs a DongleSession, and its callback
 * onOpened stores the stamp and settings and marks the device initialized. Exclusive use works
 * through a single token: enqueue hands it out at once or queues the caller, and a release passes
 * it on to the next queued callback through that caller's Handler. The flags and the queue are
 * guarded by the monitor of this.
 */
package ru.ixrevia.transport.device;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import app.dongle.DongleSession;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DeviceBase implements IDevice {

    private final AtomicInteger openCounter = new AtomicInteger(0);
    private final Deque<Pair<ResultCallback, Handler>> pendingCallbacks = new LinkedList<>();
    protected boolean initialized = false;
    protected boolean connecting = false;

    private void onOpened(ErrorCallback cb, DeviceStamp ver, DeviceParams settings, Exception result) {
        synchronized (this) {
            if (ver != null)
                deviceStamp = ver;

            if (settings != null)
                this.settings = settings;

            // |= keeps initialized true once any open has succeeded, even if a later open fails.
            initialized |= result == null;
            connecting = false;
        }
        // Runs outside the synchronized block, so the callback never holds the device monitor.
        cb.onComplete(this, result);
    }

    @Override
    public int getOpenCounter() {
        return openCounter.get();
    }

    @Override
    public void open(Context ctx, ErrorCallback cb) {
        synchronized (this) {
            // A second open during connecting returns without calling its callback at all.
            if (connecting)
                return;
            connecting = true;
        }

        DongleSession q = new DongleSession(ctx, this, (stamp, params, error) -> onOpened(cb, stamp, params, error));
        q.start();
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return true;
    }

    @Override
    public void setSettings(DeviceParams settings) {
        this.settings = settings;
    }

    @Override
    public DeviceParams getSettings() {
        return settings;
    }

    private boolean tokenHeld;

    /**
     * Clears the flag and takes the oldest waiting request. If no token can be had, the request
     * goes back to the head of the queue, so it keeps its place.
     */
    private synchronized void releaseToken() {
        tokenHeld = false;
        Pair<ResultCallback, Handler> p = pendingCallbacks.poll();
        if (p == null)
            return;

        ReleaseCallback releaseCallback = acquireToken();
        if (releaseCallback == null) {
            pendingCallbacks.offerFirst(p);
            return;
        }

        // The hand-off is always posted to the waiter's Handler, never run inline.
        p.second.post(() -> p.first.onToken(releaseCallback));
    }

    /**
     * Returns null while the token is held. Otherwise it marks the token held and returns a
     * callback whose onReleased passes the token on.
     */
    public synchronized ReleaseCallback acquireToken() {
        if (tokenHeld)
            return null;
        tokenHeld = true;
        return new ReleaseCallback(this) {
            @Override
            public void onReleased() {
                releaseToken();
            }
        };
    }

    @Override
    public synchronized boolean isBusy() {
        return tokenHeld;
    }

    @Override
    public synchronized boolean isOpen() {
        return initialized;
    }

    @Override
    public synchronized boolean isConnecting() {
        return connecting;
    }

    @Override
    public synchronized boolean isRunning() {
        // The device counts as running only when it is open and the token is out.
        return initialized && tokenHeld;
    }

    protected DeviceParams settings;
    protected DeviceStamp deviceStamp;

    @Override
    public DeviceStamp getDeviceStamp() {
        return deviceStamp;
    }

    protected void incrementOpenCounter() {
        openCounter.incrementAndGet();

    }

    @Override
    public void enqueue(ResultCallback callback, Handler handler) {
        synchronized (this) {
            final ReleaseCallback token;
            synchronized (this) {
                token = acquireToken();
                if (token == null) {
                    pendingCallbacks.offer(new Pair<>(callback, handler));
                    return;
                }
            }

            // On the handler's own thread the callback runs directly, while this monitor is still
            // held. From any other thread it is posted.
            if (handler.getLooper().getThread().equals(Thread.currentThread())) {
                callback.onToken(token);
            } else {
                handler.post(() -> callback.onToken(token));
            }
        }
    }


}
