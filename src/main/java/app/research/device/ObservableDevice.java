/*
 * Base class for a device that keeps a status value and two observer lists, one for status changes
 * and one for notifications. Both sendStatus and sendNotification only post a message to an
 * Android Handler created with the device. The work therefore runs later on that handler's looper
 * thread, in posting order. When a message is handled, subclass hooks decide whether the status
 * change or notification is accepted, and the shared status is read and written under the object's
 * monitor. The subclass's notify methods are then called outside that lock.
 */
package app.research.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObservableDevice<O, StatusObserver, NotificationObserver, S extends Enum, N extends Enum> {
    final private static int TYPE_NOTIFICATION = 1;
    final private static int TYPE_STATUS = 2;
    private static volatile int instanceCount;

    /**
     * Numbers instances from 1 in creation order; the number appears only in the log tag.
     */
    protected final int id = ++instanceCount;
    private final String tag = getClass().getSimpleName() + "@" + id;
    protected S status;

    /**
     * Copy-on-write lists give the notify methods snapshot iterators, so observers may add or
     * remove themselves while they are being notified.
     */
    private List<StatusObserver> statusObservers = new CopyOnWriteArrayList<>();
    private List<NotificationObserver> notificationObservers = new CopyOnWriteArrayList<>();

    /**
     * Created along with the device, so it is bound to the looper of the constructing thread,
     * which must have one.
     */
    private ObserverHandler<N, S> handler = new ObserverHandler(this);

    public ObservableDevice(S DeviceState) {
        this.status = DeviceState;
    }

    /**
     * Null throws NullPointerException, and an observer already present is ignored. The check and
     * the add share the lock, so two threads cannot add the same observer twice. Returns this for
     * chaining.
     */
    public ObservableDevice addNotificationObserver(NotificationObserver observer) {
        if (observer != null) {
            synchronized (this) {
                if (!notificationObservers.contains(observer)) {
                    notificationObservers.add(observer);
                }
            }
        } else {
            throw new NullPointerException("observer == null");
        }
        return this;
    }

    public ObservableDevice addStatusObserver(StatusObserver observer) {
        if (observer != null) {
            synchronized (this) {
                if (!statusObservers.contains(observer)) {
                    statusObservers.add(observer);
                }
            }
        } else {
            throw new NullPointerException("observer == null");
        }
        return this;
    }

    /**
     * Removes the object from both lists, since one object may implement both observer types.
     */
    public synchronized void removeObserver(Object observer) {
        notificationObservers.remove(observer);
        statusObservers.remove(observer);
    }

    /**
     * Asynchronous: returns at once, and the event is checked and delivered when the handler runs
     * the message.
     */
    public void sendNotification(N event) {
        handler.postNotification(event);
    }

    /**
     * Runs on the handler thread for posted statuses. The old status is captured before the lock,
     * and the subclass's isValidTransition decides under the lock. Status observers are told
     * outside the lock. Returns false and notifies nobody when the transition is rejected.
     */
    protected boolean changeStatus(S newStatus) {
        S savedStatus = status;
        synchronized (this) {
            if (isValidTransition(newStatus)) {
                Log.d("ObservableStatus", String.format(Locale.US, "%s Actual status change: %s", tag, newStatus.name()));
                setStatus(newStatus);
            } else {
                Log.d("ObservableStatus", String.format(Locale.US, "%s Ignoring status change: %s, current %s", tag, newStatus.name(), status.name()));
                return false;
            }
        }
        notifyStatusObservers(statusObservers.iterator(), savedStatus, newStatus);
        return true;
    }

    /**
     * Only posts the change; changeStatus applies it later, so the status field is still unchanged
     * when this returns.
     */
    public void sendStatus(S status) {
        handler.postStatus(status);
    }

    private void setStatus(S status) {
        this.status = status;
    }

    /**
     * Observers receive the status read before handleNotification runs. handleNotification runs
     * under the lock, so it sees and changes state atomically with the check. A rejected event is
     * logged but reaches no observer.
     */
    private void dispatchNotification(N event) {
        Log.d("ObservableStatus", String.format(Locale.US, "%s sending notification: %s", tag, event.name()));
        S status;
        synchronized (this) {
            status = this.status;
            if (!canHandleNotification(event)) return;
            handleNotification(event);
        }
        notifyNotificationObservers(notificationObservers.iterator(), status, event);
    }

    protected abstract boolean canHandleNotification(N event);

    protected abstract void handleNotification(N event);

    protected abstract boolean isValidTransition(S newStatus);

    protected abstract void notifyNotificationObservers(Iterator<NotificationObserver> iterator, S status, N event);

    protected abstract void notifyStatusObservers(Iterator<StatusObserver> iterator, S status, S newStatus);

    /**
     * Holds the device weakly so queued messages do not keep it alive; once the device is
     * collected, pending messages are dropped with a warning.
     */
    private static class ObserverHandler<N extends Enum, S extends Enum> extends Handler {
        final WeakReference<ObservableDevice> observerRef;

        public ObserverHandler(ObservableDevice o) {
            observerRef = new WeakReference<ObservableDevice>(o);
        }

        void postNotification(N notification) {
            sendMessage(obtainMessage(TYPE_NOTIFICATION, notification));
        }

        void postStatus(S status) {
            sendMessage(obtainMessage(TYPE_STATUS, status));
        }

        public void handleMessage(Message inputMessage) {
            ObservableDevice observer = observerRef.get();
            if (observer == null) {
                Log.w("ObservableStatus", "ObservableDeviceStatus.ObserverHandler.handleMessage: weak ref is null");
                return;
            }
            switch (inputMessage.what) {
                case TYPE_NOTIFICATION:
                    observer.dispatchNotification((Enum) inputMessage.obj);
                    break;
                case TYPE_STATUS:
                    observer.changeStatus((Enum) inputMessage.obj);
                    break;
                default:
                    throw new IllegalArgumentException("unknown message: " + inputMessage.what);
            }
        }
    }

}
