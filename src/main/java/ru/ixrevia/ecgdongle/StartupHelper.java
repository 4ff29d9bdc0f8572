/*
 * Static start-up hooks for the main activity: onActivityCreated runs on every creation,
 * onActivityResumed only on a fresh creation and before super.onCreate, and onActivityStarted from
 * onStart. Together they set up the profile, purchase, message and page-store singletons, tell the
 * activity hook it was entered, remove extra dongles, and clear the notification service when no
 * permitted, usable device is present.
 */
package ru.ixrevia.ecgdongle;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.ecgdongle.iap.AlarmRetryPolicy;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.manager.DongleCleanupUtil;
import ru.ixrevia.ecgdongle.manager.GlobalMessages;
import ru.ixrevia.ecgdongle.manager.PermissionDialogs;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.ecgdongle.util.OneTimeOnResumeExecutor;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.manager.location.LocationProvider;

public class StartupHelper {

    /**
     * Clears the notification service unless the device manager returns a device that is both
     * permitted and usable; a null device also clears it.
     */
    private static void checkDeviceConnection(Context context) {

        IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(null);
        if (device == null || !device.isPermitted(context) || !device.isUsable(context)) {

            NotificationController.getInstance(context).clearService();
        }
    }

    public static void onActivityStarted(Activity activity) {

        PermissionDialogs.showStoragePermissionDialog(activity);

        LocationProvider.getInstance().startUpdates();
    }

    public static void onActivityCreated(AppCompatActivity activity) {

        ProfileManager.getInstance(activity);

        // Purchases and global messages are set up only when a store app was found in
        // Application.onCreate.
        if (TheApplicationEcgDongle.isBillingAvailable) {

            PurchaseManager.getInstanceWithRetryPolicy(activity.getApplicationContext(), new AlarmRetryPolicy(activity));

            GlobalMessages.getInstance(activity).fetchMessages();
        }

        PersistentPageStore.getInstance(activity);

        PetNetConfig.instance.getActivityHook().onEnter(activity);
    }

    public static void onActivityResumed(AppCompatActivity activity) {

        DongleCleanupUtil.removeExtraDongles(activity.getApplicationContext());

        // The device check is handed to OneTimeOnResumeExecutor together with the activity's
        // lifecycle.
        new OneTimeOnResumeExecutor(activity.getLifecycle(), () -> checkDeviceConnection(activity.getApplicationContext()));
    }
}
