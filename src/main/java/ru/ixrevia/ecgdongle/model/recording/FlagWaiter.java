/*
 * Pause handshake: request sets the wanted state and marks it pending, complete clears pending and
 * wakes waiters, and await blocks until that happens.
 */
package ru.ixrevia.ecgdongle.model.recording;

public class FlagWaiter {
    public volatile boolean cancelled;
    public volatile boolean pending;

    private final Object lock = new Object();

    public void complete() {
        pending = false;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void request(boolean targetState) {
        this.cancelled = targetState;
        this.pending = true;
    }

    /**
     * Polls every 100 ms, ignoring interrupts, until pending is false.
     */
    public void await() {
        while (pending) {
            synchronized (lock) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
