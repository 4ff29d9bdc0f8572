/*
 * Posts a recommendation PlainMessage on the low-importance Other channel, under id 10 tagged with
 * its request id. Title and text are set only when present, and the message is also shown in the
 * expanded view. Tapping it opens the message's URL in whatever app handles it when a URL is
 * given. Otherwise it opens a DialogActivityWithContent with the title, the message and an OK
 * button.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.ecgdongle.fcm.PlainMessage;
import ru.ixrevia.petnet.R;

public class RecommendationNotification extends AppNotification {
    private final PlainMessage message;

    public RecommendationNotification(Context context, PlainMessage message) {
        // One notification per request id: a later recommendation for the same request replaces
        // the shown one.
        super(context, 10, message.getRequestId());
        this.message = message;
    }


    @Override
    public PendingIntent createContentIntent() {
        Intent resultIntent;
        if (message.getUrl() != null) {
            // An ACTION_VIEW intent carrying only data lets the system pick the handler, e.g. a
            // browser for an http URL.
            resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(message.getUrl()));
        } else {
            resultIntent = DialogActivityWithContent.createIntent(context, new RecommendationDialogContent(message));
        }
        // The request code is derived from the id and the request id, so with FLAG_CANCEL_CURRENT
        // a new recommendation cancels only a PendingIntent for the same request.
        return PendingIntent.getActivity(context, requestCode(message.getRequestId()), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Other");

        // A null title or message leaves that field unset instead of passing null to the builder.
        if (message.getTitle() != null) {
            builder.setContentTitle(message.getTitle());
        }
        if (message.getMessage() != null) {
            builder.setContentText(message.getMessage());
        }

        // The category "recommendation" is a custom string rather than a NotificationCompat
        // constant. BigTextStyle shows the whole message when the notification is expanded.
        builder
                .setSmallIcon(R.drawable.ic_notification_24_white)
                .setDefaults(0)
                .setAutoCancel(true)
                .setCategory("recommendation")
                .setColor(context.getResources().getColor(R.color.mainColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setContentIntent(createContentIntent());

        builder.setPriority(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_notification_24)).getBitmap());
        }

        return builder;
    }

    private static class RecommendationDialogContent implements DialogContent {

        private final PlainMessage message;

        public RecommendationDialogContent(PlainMessage message) {
            this.message = message;
        }

        @Override
        public void show(DialogActivityWithContent activity) {
            // Title and message are passed to the dialog as they are, including null.
            activity.setTitle(message.getTitle());
            activity.setMessageText(message.getMessage());
            activity.setPositiveText(android.R.string.ok);
        }
    }
}
