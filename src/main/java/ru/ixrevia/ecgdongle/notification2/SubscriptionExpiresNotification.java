/*
 * Posts a reminder that the subscription period expires; tapping it opens the URL from the message
 * with ACTION_VIEW, and auto cancel removes the notification. It uses the Other channel and sets
 * only a title.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.fcm.TrialExpireMessage;
import ru.ixrevia.petnet.R;

public class SubscriptionExpiresNotification extends AppNotification {

    private final TrialExpireMessage subscription;

    public SubscriptionExpiresNotification(Context context, TrialExpireMessage subscription) {
        super(context, 11, subscription.getRequestId());
        this.subscription = subscription;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL comes straight from the message; nothing here checks what kind of address it is.
        intent.setData(Uri.parse(subscription.getUrl()));
        // The request code is the fixed id, not derived from the request id, so a newer reminder
        // replaces the older one's intent even for a different request.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Other");

        builder
            .setContentTitle(context.getString(R.string.subscriptionPerionExpires))
            .setSmallIcon(R.drawable.ic_notification_24_white)
            .setDefaults(0xFFFFFFFF)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setColor(context.getResources().getColor(R.color.mainColor))
            .setContentIntent(createContentIntent());

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Before API 20 a large icon is added from ic_notification_24.
        if (Build.VERSION.SDK_INT < 20) {
            BitmapDrawable drawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.ic_notification_24);
            builder.setLargeIcon(drawable.getBitmap());
        }

        return builder;
    }
}
