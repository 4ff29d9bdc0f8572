/*
 * Posts a silent notification on the low-importance ResearchProcessing channel for a
 * ProcessingMessage, under id 5 tagged with its request id. Tapping it opens
 * DialogActivityWithContent with ProcessingDialogContent. In that dialog, OK opens a web page for
 * the processing id in a browser. cancelByTag removes the notification for a request without
 * needing the message, by cancelling the same (tag, 5) pair.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.AppConfig;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.ecgdongle.fcm.ProcessingMessage;
import ru.ixrevia.petnet.R;

public class ProcessingNotification extends AppNotification {
    private final ProcessingMessage research;

    public ProcessingNotification(Context context, ProcessingMessage research) {
        // For example, request id "r1" posts as ("r1", 5). A second message for "r1" replaces it,
        // while "r2" gets its own entry.
        super(context, 5, research.getRequestId());
        this.research = research;
    }

    /**
     * The tag must be the request id the notification was built with, because only the exact (tag,
     * 5) pair that show posted is cancelled.
     */
    public static void cancelByTag(Context context, String tag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, 5);
    }

    /**
     * requestCode hashes the string "5" followed by the request id, e.g. "5r1".hashCode() for
     * request "r1".
     */
    @Override
    public PendingIntent createContentIntent() {
        Intent resultIntent = DialogActivityWithContent.createIntent(
                context, new ProcessingDialogContent(research));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // The request code is derived from the id and the request id, so with FLAG_CANCEL_CURRENT
        // a newer build cancels only an older PendingIntent for the same request.
        return PendingIntent.getActivity(context, requestCode(research.getRequestId()), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "ResearchProcessing");

        // setNotificationSilent, setDefaults(0) and the low-importance channel together keep
        // repeated posts from making sound or vibrating.
        builder
                .setContentTitle(context.getString(R.string.processingResearchTitle))
                .setContentText(context.getString(R.string.processingResearchMessage))
                .setSmallIcon(R.drawable.ic_notification_24_white)
                .setDefaults(0)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(context.getResources().getColor(R.color.mainColor))
                .setContentIntent(createContentIntent())
                .setNotificationSilent();

        builder.setPriority(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_notification_24)).getBitmap());
        }

        return builder;
    }


    private static class ProcessingDialogContent implements DialogContent {

        private final ProcessingMessage research;

        public ProcessingDialogContent(ProcessingMessage research) {
            this.research = research;
        }

        private void openRequestInfo(DialogActivityWithContent dac) {
            // The page address is built by formatting the processing id into a fixed URL. A null
            // id formats as the text "null".
            Uri uri = Uri.parse(String.format("https://records.example/service/requestInfo/?id=%s", research.getProcessingId()));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            dac.startActivity(browserIntent);
        }

        @Override
        public void show(DialogActivityWithContent activity) {
            activity.setTitle(R.string.processingResearchTitle);
            // When AppConfig.logging is on, the standard message is followed by a new line showing
            // the research's promocode in quotes. Otherwise only the string resource is shown.
            if (AppConfig.logging) {
                activity.setMessageText(activity.getString(R.string.processingResearchMessage) + "\n promocode: \"" + research.getPromocode() + "\"");
            } else {
                activity.setMessageRes(R.string.processingResearchMessage);
            }
            activity.setPositiveText(android.R.string.ok);
            activity.setNegativeText(android.R.string.cancel);
            // Only the positive button opens the request page. The negative Cancel button gets no
            // callback here.
            activity.setPositiveCallback(dac -> {
                openRequestInfo(dac);
            });
        }
    }
}
