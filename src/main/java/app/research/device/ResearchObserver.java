package app.research.device;

import app.channel.SessionState;

/**
 * Observer of the ObservableResearch status and notifications.
 */
public interface ResearchObserver<T extends ObservableResearch> {
    /**
     * Called after the new status is stored, outside the lock, on the handler thread.
     */
    void onStatusChanged(T research, SessionState oldStatus, SessionState newStatus);
    void onNotification(T research, ResearchNotification notification);
}
