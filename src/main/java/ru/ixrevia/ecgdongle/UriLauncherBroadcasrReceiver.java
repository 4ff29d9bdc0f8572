/*
 * Handles a broadcast by closing the notification shade, opening the intent's data URI in a new
 * task when there is one, and cancelling the notification whose id, and optional tag, the intent
 * carries.
 */
package ru.ixrevia.ecgdongle;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UriLauncherBroadcasrReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // close notification bar
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

        if (intent.getData() != null) {

            Intent newIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
            // A receiver has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }

        if (intent.hasExtra("UriLauncherBroadcasrReceiver.notificationId")) {

            // The default of 0 is never used, because this branch runs only when the extra is
            // present.
            int notificationId = intent.getIntExtra("UriLauncherBroadcasrReceiver.notificationId", 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag is null when absent, which matches a notification posted without a tag.
            String tag = intent.hasExtra("UriLauncherBroadcasrReceiver.tag") ? intent.getStringExtra("UriLauncherBroadcasrReceiver.tag") : null;
            manager.cancel(tag, notificationId);
        }
    }
}
