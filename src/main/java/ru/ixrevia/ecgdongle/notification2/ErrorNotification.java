/*
 * Turns an ErrorMessage for a request into a notification on the Research channel, under id 7
 * tagged with the request id. Each request therefore has at most one error notification, and a
 * newer error replaces it. Tapping it opens DialogActivityWithContent in a new task with
 * ErrorDialogContent, which repeats the details with an OK button.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.ecgdongle.fcm.ErrorMessage;
import ru.ixrevia.petnet.R;

public class ErrorNotification extends AppNotification {

    private final ErrorMessage message;


    public ErrorNotification(Context context, ErrorMessage message) {
        // Tagging by request id keeps errors for different requests side by side. A null request
        // id falls back to the untagged slot for id 7, and requestCode then hashes "7null".
        super(context, 7, message.getRequestId());
        this.message = message;
    }


    @Override
    public PendingIntent createContentIntent() {
        Intent resultIntent = DialogActivityWithContent.createIntent(context, new ErrorDialogContent(message));
        // NEW_TASK is needed to start an activity from a notification. MULTIPLE_TASK lets the
        // dialogs of several errors open as separate tasks.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // The request code is derived from the id and the request id, so FLAG_CANCEL_CURRENT only
        // replaces an earlier error's tap intent for the same request.
        return PendingIntent.getActivity(context, requestCode(message.getRequestId()), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        // The Research channel has default importance and private visibility, so the details stay
        // hidden on a secure lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");

        // setDefaults(0) turns off default sound, vibration and lights on Android versions before
        // channels.
        builder
                .setContentTitle(context.getString(R.string.messageErrorTitle))
                .setContentText(message.getDetails())
                .setSmallIcon(R.drawable.ic_notification_24_white)
                .setDefaults(0)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(context.getResources().getColor(R.color.mainColor))
                .setContentIntent(createContentIntent());

        builder.setPriority(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_notification_24)).getBitmap());
        }

        return builder;
    }

    /**
     * Fills the dialog from the same ErrorMessage, so the dialog shows the notification's title
     * and details with a single OK button.
     */
    private static class ErrorDialogContent implements DialogContent {

        private final ErrorMessage message;

        public ErrorDialogContent(ErrorMessage message) {
            this.message = message;
        }

        @Override
        public void show(DialogActivityWithContent activity) {
            activity.setTitle(R.string.messageErrorTitle);
            activity.setMessageText(message.getDetails());
            activity.setPositiveText(android.R.string.ok);
        }
    }
}
