/*
 * Base class for a research session that holds a SessionState status, starting at None, and one
 * list of ResearchObserver instances. Status changes and notifications are posted to an Android
 * Handler and applied later on its looper thread. Subclasses gate them through
 * isStatusChangeAllowed and isNotificationAllowed, and react in onStatusChanged and
 * onNotification. Under the object's monitor the check, the subclass hook or status write, and a
 * copy of the observer list into an array all happen together. Observers are then called from that
 * copy outside the lock, and attachListener from Attachable is left to subclasses.
 */
package app.research.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.channel.SessionState;

public abstract class ObservableResearch implements Attachable {

    final private static int TYPE_NOTIFICATION = 1;
    final private static int TYPE_STATUS = 2;

    /**
     * Counter shared by all instances; each research takes the next value as its id, which appears
     * in the log lines.
     */
    private static volatile int instanceCount;
    protected final int id = ++instanceCount;
    /**
     * Plain list guarded by this object's monitor. Dispatch copies it before calling observers, so
     * an observer that adds or removes itself during a callback does not affect the current round.
     */
    private final List<ResearchObserver<? extends ObservableResearch>> observers = new ArrayList<>();

    /**
     * Bound to the looper of the constructing thread, which is where every status change and
     * notification is applied.
     */
    private final ObserverHandler handler = new ObserverHandler(this);

    protected SessionState status;
    {
        status = SessionState.None;
    }

    /**
     * Null throws NullPointerException; adding an observer already in the list has no effect.
     */
    public void addObserver(ResearchObserver observer) {
        if (observer != null) {
            synchronized (this) {
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
            }
        } else {
            throw new NullPointerException("observer == null");
        }
    }

    public synchronized void removeObserver(ResearchObserver observer) {
        observers.remove(observer);
    }

    public SessionState getStatus() {
        return status;
    }

    /**
     * Answers from the current status through SessionState, so it does not yet reflect statuses
     * still queued in the handler.
     */
    public boolean isActive() {
        return status.isStarted();
    }

    public boolean isComplete() {
        return status.isEnding();
    }

    /**
     * Asynchronous: the notification is filtered and delivered when the handler runs the message.
     */
    public void sendNotification(ResearchNotification notification) {
        handler.postNotification(notification);
    }

    public void sendStatus(SessionState status) {
        handler.postStatus(status);
    }

    private void setStatus(SessionState status) {
        this.status = status;
    }

    /**
     * Runs on the handler thread. A disallowed notification reaches neither the subclass nor the
     * observers. An allowed one goes to onNotification first, under the lock, and then to each
     * observer in the order it was added.
     */
    private void dispatchNotification(ResearchNotification notification) {
        Log.d("ResearchStatus", String.format(Locale.US, "sending notification@%d: %s", id, notification.name()));
        int size;
        ResearchObserver[] arr;
        synchronized (this) {
            if (!isNotificationAllowed(notification)) {
                return;
            }
            onNotification(notification);

            size = observers.size();
            arr = new ResearchObserver[size];
            observers.toArray(arr);
        }
        // Observers are called outside the lock
        for (int i = 0; i < size; i++) {
            ResearchObserver observer = arr[i];
            observer.onNotification(this, notification);
        }
    }

    /**
     * The default lets every notification through; subclasses override it to drop some, and the
     * check runs under the lock.
     */
    protected boolean isNotificationAllowed(ResearchNotification notification) {
        return true;
    }

    protected abstract void onNotification(ResearchNotification notification);

    protected abstract boolean isStatusChangeAllowed(SessionState newStatus);

    /**
     * The status seen before the change is captured first and passed on as oldStatus. A rejected
     * change notifies nobody. On an accepted one, observers run first in the order they were
     * added, and the subclass's onStatusChanged hook runs last, outside the lock.
     */
    private void dispatchStatus(SessionState newStatus) {
        SessionState savedStatus = status;
        int size;
        ResearchObserver[] arr;
        synchronized (this) {
            if (isStatusChangeAllowed(newStatus)) {
                Log.d("ResearchStatus", String.format(Locale.US, "Actual status@%d change: %s", id, newStatus.name()));
                setStatus(newStatus);
                size = observers.size();
                arr = new ResearchObserver[size];
                observers.toArray(arr);
            } else {
                Log.d("ResearchStatus", String.format(Locale.US, "Ignoring status@%d change: %s, current %s", id, newStatus.name(), status.name()));
                return;
            }
        }
        // Observers are called outside the lock
        for (int i = 0; i < size; i++) {
            ResearchObserver observer = arr[i];
            observer.onStatusChanged(this, savedStatus, newStatus);
        }
        onStatusChanged(savedStatus, newStatus);
    }

    protected abstract void onStatusChanged(SessionState oldStatus, SessionState newStatus);

    /**
     * The weak reference lets the research be collected while messages are still queued; such
     * messages are then dropped with a warning.
     */
    private static class ObserverHandler extends Handler {
        final WeakReference<ObservableResearch> observerRef;

        public ObserverHandler(ObservableResearch observer) {
            observerRef = new WeakReference<ObservableResearch>(observer);
        }

        void postNotification(ResearchNotification notification) {
            sendMessage(obtainMessage(TYPE_NOTIFICATION, notification));
        }

        void postStatus(SessionState status) {
            sendMessage(obtainMessage(TYPE_STATUS, status));
        }

        public void handleMessage(Message inputMessage) {
            ObservableResearch observer = observerRef.get();
            if (observer == null) {
                Log.w("ResearchStatus", "ObserverHandler.handleMessage: weak ref is null");
                return;
            }
            switch (inputMessage.what) {
                case TYPE_NOTIFICATION:
                    observer.dispatchNotification((ResearchNotification) inputMessage.obj);
                    break;
                case TYPE_STATUS:
                    observer.dispatchStatus((SessionState) inputMessage.obj);
                    break;
                default:
                    throw new IllegalArgumentException("unknown message: " + inputMessage.what);
            }
        }
    }
}
