/*
 * Posts a notification that a research has been analyzed; tapping it opens a dialog activity whose
 * content is an AnalyzedDialogContent built from the same message. The dialog shows the
 * explanation, and its positive button opens the research info page with ACTION_VIEW, adding a
 * code parameter when the message has a rating code. When AppConfig.logging is on, the dialog text
 * also shows the promocode.
 */
package ru.ixrevia.ecgdongle.notification2;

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
import ru.ixrevia.ecgdongle.fcm.ResearchAnalyzedMessage;
import ru.ixrevia.petnet.R;

public class ResearchAnalyzedNotification extends AppNotification {

    /**
     * Dialog content handed to createIntent; it keeps the message so show and the positive
     * callback can read its ids.
     */
    private static class AnalyzedDialogContent implements DialogContent {

        private final ResearchAnalyzedMessage request;

        public AnalyzedDialogContent(ResearchAnalyzedMessage request) {
            this.request = request;
        }

        private Uri buildInfoUri() {
            // A null rating code leaves the code parameter out entirely rather than writing it
            // empty.
            if (request.getRatingCode() == null) {
                return Uri.parse(String.format(
                      "https://service.example/service/requestInfo/?id=%s",
                    request.getResearchId()));
            } else {
                return Uri.parse(String.format(
                      "https://service.example/service/requestInfo/?id=%s&code=%s",
                    request.getResearchId(), request.getRatingCode()));
            }
        }

        private void openInfoLink(DialogActivityWithContent context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildInfoUri());
            context.startActivity(intent);
        }

        @Override
        public void show(DialogActivityWithContent context) {

            context.setTitle(R.string.researchAnalyzedTitle);
            // With logging on the promocode is appended as plain text, quoted, after the
            // explanation.
            if (AppConfig.logging) {
                context.setMessageText(context.getString(R.string.researchAnalyzedMessageExplained)
                    + "\n promocode: \"" + request.getPromocode() + "\"");
            } else {
                context.setMessageRes(R.string.researchAnalyzedMessageExplained);
            }
            context.setPositiveText(R.string.open);
            context.setNegativeText(android.R.string.cancel);
            // The callback receives the dialog activity, which openInfoLink uses to start the view
            // intent.
            context.setPositiveCallback(this::openInfoLink);
        }
    }

    private final ResearchAnalyzedMessage request;

    public ResearchAnalyzedNotification(Context context, ResearchAnalyzedMessage request) {
        super(context, 4, request.getRequestId());
        this.request = request;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent = DialogActivityWithContent.createIntent(context,
            new AnalyzedDialogContent(request));
        // NEW_TASK with MULTIPLE_TASK opens each dialog in a task of its own rather than joining
        // an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The request code is derived from the id and the request id. FLAG_CANCEL_CURRENT drops
        // an earlier pending intent for the same request, so the dialog always carries this message.
        PendingIntent pi = PendingIntent.getActivity(context, requestCode(request.getRequestId()), intent,
              PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        // Posted on the Research channel with auto cancel, so a tap also removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");

        builder.setContentTitle(context.getString(R.string.researchAnalyzedTitle))
            .setContentText(context.getString(R.string.researchAnalysisComplete))
            .setSmallIcon(R.drawable.ic_notification_24_white)
            .setDefaults(0xFFFFFFFF)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setColor(context.getResources().getColor(R.color.mainColor))
            .setContentIntent(createContentIntent());

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Before API 20 a large icon is set from ic_notification_24; the cast assumes that
        // resource loads as a BitmapDrawable.
        if (Build.VERSION.SDK_INT < 20) {
            BitmapDrawable drawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.ic_notification_24);
            builder.setLargeIcon(drawable.getBitmap());
        }

        return builder;
    }
}
