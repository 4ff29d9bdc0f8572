/*
 * Posts a notification that a research was rejected; tapping it opens a dialog activity with
 * RejectedDialogContent. The dialog maps known reason codes to localized text, shows any other
 * reason as given, and inserts it into the explanation. Its positive button opens the research
 * info page by research id. The notification itself carries a title but no content text.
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
import ru.ixrevia.ecgdongle.fcm.ResearchRejectedMessage;
import ru.ixrevia.petnet.R;

public class ResearchRejectedNotification extends AppNotification {

    private static class RejectedDialogContent implements DialogContent {

        private final ResearchRejectedMessage rejection;

        public RejectedDialogContent(ResearchRejectedMessage rejection) {
            this.rejection = rejection;
        }

        private void openInfoLink(DialogActivityWithContent context) {
            Uri uri = Uri.parse(String.format(
                "https://service.example/service/requestInfo/?id=%s",
                rejection.getResearchId()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }

        @Override
        public void show(DialogActivityWithContent context) {
            String reason;
            // Switching on a string throws NullPointerException if getReason returns null.
            switch (rejection.getReason()) {
                case "baddata":
                    reason = context.getString(R.string.rejectReasonBadData);
                    break;
                case "payment_timeout":
                    reason = context.getString(R.string.rejectReasonPaymentTimeout);
                    break;
                default:
                    // Unrecognised codes are shown verbatim rather than translated.
                    reason = rejection.getReason();
                    break;
            }

            context.setTitle(R.string.researchRejectedTitle);
            // With logging on the promocode is appended as quoted text, and the email hint below
            // is not added.
            if (AppConfig.logging) {
                context.setMessageText(
                    context.getString(R.string.researchRejectedMessageExplained, reason) +
                        "\n promocode: \"" + rejection.getPromocode() + "\"");
            } else {
                String str = context.getString(R.string.researchRejectedMessageExplained, reason);
                String promocode = rejection.getPromocode();
                // The email hint is added only for bad data rejections whose promocode is null or
                // empty; a payment timeout never gets it.
                if ("baddata".equals(rejection.getReason()) &&
                    (promocode == null || promocode.length() == 0)) {
                    str += "\n" + context.getString(R.string.promocode_sent_to_email);
                }
                context.setMessageText(str);
            }
            context.setPositiveText(R.string.open);
            context.setNegativeText(android.R.string.cancel);
            // The callback opens the info page without a code parameter, unlike the analyzed
            // dialog.
            context.setPositiveCallback(this::openInfoLink);
        }
    }

    private final ResearchRejectedMessage rejection;

    public ResearchRejectedNotification(Context context, ResearchRejectedMessage rejection) {
        super(context, 6, rejection.getRequestId());
        this.rejection = rejection;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent = DialogActivityWithContent.createIntent(context,
            new RejectedDialogContent(rejection));
        // NEW_TASK with MULTIPLE_TASK opens the dialog in a task of its own instead of an existing
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The request code is derived from the id and the request id, so FLAG_CANCEL_CURRENT only
        // replaces an earlier pending intent of this kind for the same request.
        PendingIntent pi = PendingIntent.getActivity(context,
            requestCode(rejection.getRequestId()), intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        // Shares the Research channel with the other research notifications; auto cancel removes
        // it on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");

        builder.setContentTitle(context.getString(R.string.researchRejectedTitle))
            .setSmallIcon(R.drawable.ic_notification_24_white)
            .setDefaults(0xFFFFFFFF)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setColor(context.getResources().getColor(R.color.mainColor))
            .setContentIntent(createContentIntent());

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Before API 20 a large icon comes from ic_notification_24, cast to BitmapDrawable.
        if (Build.VERSION.SDK_INT < 20) {
            BitmapDrawable drawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.ic_notification_24);
            builder.setLargeIcon(drawable.getBitmap());
        }

        return builder;
    }
}
