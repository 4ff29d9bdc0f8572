/*
 * Central point for posting and cancelling the app's notifications from any component. A lazily
 * created singleton holds the application context and one cached OngoingNotification, which
 * showDeviceNotification and updateProgress both reuse. The cached object is rebuilt when the demo
 * flag changes, or created in demo mode if progress arrives first. One-shot alerts are delegated
 * to new AppNotification subclasses. Cancellation uses raw ids: id 3 with no tag is the
 * DisconnectedNotification slot.
 */
package ru.ixrevia.ecgdongle.notification;

import android.app.NotificationManager;
import android.content.Context;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.Message2;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.notification2.DisconnectedNotification;
import ru.ixrevia.ecgdongle.notification2.GlobalNotification;
import ru.ixrevia.ecgdongle.notification2.OngoingNotification;
import ru.ixrevia.ecgdongle.notification2.ResearchCompleteNotification;

public class NotificationController {
    /**
     * volatile is required for double-checked locking, so another thread never sees a partly
     * constructed instance.
     */
    private static volatile NotificationController instance;
    private final Context appContext;
    private OngoingNotification helper;

    private NotificationController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context of the first call wins, and later calls ignore their argument.
     */
    public static NotificationController getInstance(final Context context) {
        if (instance == null) {
            synchronized (NotificationController.class) {
                if (instance == null) {
                    instance = new NotificationController(context);
                }
            }
        }
        return instance;
    }

    public void clearService() {
        OngoingNotification.cancel(appContext);
    }

    public void cancelResearchNotification() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the untagged id 3 that DisconnectedNotification posts under.
        notificationManager.cancel(3);
    }

    public void cancelEcgNotification() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    public void showDeviceNotification(boolean isDemo, boolean isConnected) {
        // reset all alerts
        cancelResearchNotification();

        OngoingNotification notificationHelper;
        // The lock covers only the check-and-replace of helper, so two threads can't each create
        // an OngoingNotification. The update then runs outside the lock on the local copy.
        synchronized (this) {
            if (helper == null || helper.isDemoMode() != isDemo) {
                helper = new OngoingNotification(appContext, isDemo);
            }
            notificationHelper = helper;
        }
        notificationHelper.updateConnection(isConnected);
    }

    public void showDisconnectedNotification() {
        new DisconnectedNotification(appContext).show();
    }

    public void showMessageNotification(Message2 message) {
        new GlobalNotification(appContext, message).show();
    }

    public void showScanNotification(Research research, StartScanningConfig config) {
        new ResearchCompleteNotification(appContext, research, config).show();
    }


    public void updateProgress(int timer) {
        OngoingNotification notificationHelper;
        synchronized (this) {
            // If progress comes before any device notification, a demo-mode helper is created. A
            // later showDeviceNotification(false, …) replaces it.
            if (helper == null) {
                helper = new OngoingNotification(appContext, true);
            }
            notificationHelper = helper;
        }
        notificationHelper.updateTimer(timer);
    }

}
