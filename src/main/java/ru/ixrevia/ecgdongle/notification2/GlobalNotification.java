/*
 * Shows a Message2 on the Global channel, keyed by the message's tag and its integer id plus 1000.
 * The notification expands to the full body, and tapping it opens DialogActivityWithContent with
 * MessageDialogContent. When the message has a link, an extra action broadcasts the link URI to
 * UriLauncherBroadcasrReceiver, together with the tag and notification id.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.UriLauncherBroadcasrReceiver;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.ecgdongle.model.Message2;
import ru.ixrevia.petnet.R;

public class GlobalNotification extends AppNotification {

    private final Message2 message;
    /**
     * The caller's context is kept alongside the base class's application context, and the intents
     * and builder here use the caller's one.
     */
    private final Context callerContext;

    public GlobalNotification(Context context, Message2 message) {
        // The offset moves message ids away from the fixed ids 3, 5, 7 and 10 used by the other
        // kinds. For example, message int id 4 posts as 1004.
        super(context, message.getIntId() + 1000, message.getTag());
        this.callerContext = context;
        this.message = message;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent resultIntent = DialogActivityWithContent.createIntent(callerContext, new MessageDialogContent(message));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The request code is the notification id, so two messages with the same int id share a
        // request code. A newer build then cancels the older tap intent if the intents are
        // otherwise equal.
        return PendingIntent.getActivity(callerContext, id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(callerContext, "Global");

        builder
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setSmallIcon(R.drawable.ic_notification_24_white)
                .setDefaults(0)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(callerContext.getResources().getColor(R.color.mainColor))
                .setContentIntent(createContentIntent())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.body));
        // The action button is added only when the message carries a link.
        if (message.link != null) {
            Intent intent = new Intent(callerContext, UriLauncherBroadcasrReceiver.class);
            intent.setData(Uri.parse(message.link));
            intent.putExtra("UriLauncherBroadcasrReceiver.tag", message.getTag());
            // Passes the (tag, id) pair that identifies this notification to the receiver.
            intent.putExtra("UriLauncherBroadcasrReceiver.notificationId", this.id);
            // The broadcast request code is 500 plus the int id, e.g. 504 for id 4.
            // FLAG_UPDATE_CURRENT keeps an existing PendingIntent and replaces its extras with
            // these.
            int code = 500 + message.getIntId();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(callerContext, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, callerContext.getString(R.string.open), pendingIntent);
        }

        builder.setPriority(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLargeIcon(((BitmapDrawable) callerContext.getResources().getDrawable(R.drawable.ic_notification_24)).getBitmap());
        }

        return builder;
    }

    private static class MessageDialogContent implements DialogContent {

        private final Message2 message;

        public MessageDialogContent(Message2 message) {
            this.message = message;
        }

        private void openLink(DialogActivityWithContent dac) {
            if (message.link != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.link));
                dac.startActivity(browserIntent);
            }
        }

        @Override
        public void show(DialogActivityWithContent activity) {
            activity.setTitle(message.title);
            activity.setMessageText(message.body);
            activity.setPositiveText(android.R.string.ok);
            // Without a link, the only button reads close. With a link, the positive button goes
            // to the page and the negative one closes.
            if (message.link == null) {
                activity.setPositiveText(R.string.close);
            } else {
                activity.setPositiveText(R.string.goToPage);
                activity.setNegativeText(R.string.close);
            }
            // The positive callback always runs openLink, which does nothing when the message has
            // no link.
            activity.setPositiveCallback(activity1 -> {
                openLink(activity1);
            });
        }
    }

}
