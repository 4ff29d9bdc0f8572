/*
 * Registers the app's six notification channels, with the ids "Device", "Research",
 * "ResearchProcessing", "ResearchAborted", "Global" and "Other". The notification builders must
 * pass these same ids. Each channel gets a localized title and description, an importance level
 * and a lock screen visibility. Four of them also get a light color. On API levels below 26 the
 * method does nothing, because channels exist only from Android O on.
 */
package ru.ixrevia.ecgdongle.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import ru.ixrevia.petnet.R;

public class NotificationChannels {

    private final Context context;

    public NotificationChannels(Context context) {
        // Holding the application context, not the caller's, keeps no activity or service
        // reachable through this object.
        this.context = context.getApplicationContext();
    }

    /**
     * Calling this again with an existing id does not reset importance or light settings the user
     * may have changed. Only the name and description are updated, so repeated calls at startup
     * are harmless.
     */
    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            String name = context.getString(R.string.DeviceNotificationsChannelTitle);
            // Low importance keeps the device status notification silent, and public visibility
            // shows its full content on a secure lock screen.
            NotificationChannel mChannel = new NotificationChannel("Device", name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription(context.getString(R.string.DeviceNotificationsChannelDescription));
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableLights(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannel);


            name = context.getString(R.string.ResearchStatusNotificationChannelTitle);
            mChannel = new NotificationChannel("Research", name, NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setDescription(context.getString(R.string.ResearchStatusNotificationChannelDescription));
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableLights(true);
            // Private visibility hides the content on a secure lock screen, unlike the public
            // Device and ResearchAborted channels.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);

            name = context.getString(R.string.researchProcessingChannelName);
            mChannel = new NotificationChannel("ResearchProcessing", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(context.getString(R.string.researchProcessingChannelDescription));
            // This channel keeps the light off and sets no light color.
            mChannel.enableLights(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);


            String aname = context.getString(R.string.ResearchAbortedNotificationChannelTitle);
            // High importance lets these alerts appear as heads-up notifications with sound.
            NotificationChannel mChannelAlert = new NotificationChannel("ResearchAborted", aname, NotificationManager.IMPORTANCE_HIGH);

            mChannelAlert.setDescription(context.getString(R.string.ResearchAbortedNotificationChannelDescription));
            mChannelAlert.setLightColor(Color.RED);
            mChannelAlert.enableLights(true);
            mChannelAlert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannelAlert);


            aname = context.getString(R.string.GlobalMessagesNotificationChannelTitle);
            mChannelAlert = new NotificationChannel("Global", aname, NotificationManager.IMPORTANCE_HIGH);

            mChannelAlert.setDescription(context.getString(R.string.GlobalMessagesNotificationChannelDescription));
            mChannelAlert.setLightColor(Color.BLUE);
            mChannelAlert.enableLights(true);
            mChannelAlert.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannelAlert);

            aname = context.getString(R.string.OtherMessagesNotificationChannelTitle);
            // This channel sets no light, and its low importance keeps its notifications quiet.
            mChannelAlert = new NotificationChannel("Other", aname, NotificationManager.IMPORTANCE_LOW);

            mChannelAlert.setDescription(context.getString(R.string.OtherMessagesNotificationChannelDescription));
            mChannelAlert.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannelAlert);

        }
    }
}
