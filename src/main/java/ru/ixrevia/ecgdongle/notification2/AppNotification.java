package ru.ixrevia.ecgdongle.notification2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Base for notifications posted under a (tag, id) pair. The tag may be null, and the pair decides
 * what show replaces and what cancel removes.
 */
public abstract class AppNotification {

    private final String tag;
    protected final Context context;
    protected final int id;

    protected AppNotification(Context context, int id, String tag) {
        super();
        // Application context, so a notification object never holds an Activity.
        this.context = context.getApplicationContext();
        this.id = id;
        this.tag = tag;
    }

    protected abstract NotificationCompat.Builder buildNotification();

    public abstract PendingIntent createContentIntent();

    /**
     * One request code per notification kind and request, so FLAG_CANCEL_CURRENT replaces only an
     * earlier tap intent of this kind for the same request.
     */
    protected int requestCode(String requestId) {
        return (id + requestId).hashCode();
    }

    public void cancel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both branches target the same (tag, id) pair that show posts with notify(tag, id, ...).
        if (tag == null) {
            notificationManager.cancel(id);
        } else {
            notificationManager.cancel(tag, id);
        }
    }

    public void show() {
        Notification notification = buildNotification().build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, id, notification);
    }


}
