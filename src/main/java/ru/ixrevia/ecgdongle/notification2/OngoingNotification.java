/*
 * Builds the persistent status notification that reads as connected or demo mode, and reposts it
 * as state changes. The constructor builds one builder and keeps it; getNotification builds from
 * it, while updateConnection and updateTimer change that same builder and post it under this
 * object's id with a null tag, so each update replaces the last one shown. The static cancel
 * removes it without needing an instance.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.petnet.R;

public class OngoingNotification extends AppNotification {

    private final NotificationCompat.Builder builder;
    private final boolean demoMode;

    public OngoingNotification(Context context, boolean demoMode) {
        super(context, 1, null);
        this.demoMode = demoMode;

        // Must follow the demoMode assignment, since the built content text reads it.
        this.builder = buildNotification();
    }

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same literal id passed to the super constructor and no tag, matching the null
        // tag used when posting.
        nm.cancel(1);
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent = new Intent(context, MainActivityEcgStick.class);
        // SINGLE_TOP lets a tap reuse the activity if it is already on top instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_UPDATE_CURRENT keeps an existing pending intent for this id and only refreshes its
        // extras.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Device");

        builder.setOngoing(true)
            .setSmallIcon(R.drawable.ic_notification_24_white)
            .setColor(context.getResources().getColor(R.color.mainColor))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(createContentIntent())
            .setContentTitle(context.getString(R.string.ecgDongle))
            .setContentText(context.getString(demoMode ? R.string.demoMode : R.string.connected));

        if (Build.VERSION.SDK_INT < 20) {
            BitmapDrawable drawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.ic_notification_24);
            builder.setLargeIcon(drawable.getBitmap());
        }

        return builder;
    }

    public Notification getNotification() {
        return builder.build();
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void updateConnection(boolean connected) {
        // False makes the notification dismissible; title and text are reset from the timer view
        // back to the title and the demo-or-connected line.
        builder.setOngoing(connected);
        builder.setContentTitle(context.getString(R.string.ecgDongle));
        builder.setContentText(context.getString(demoMode ? R.string.demoMode : R.string.connected));
        Notification not = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(null, id, not);
    }

    public void updateTimer(int durationSecond) {
        builder.setOngoing(true);
        builder.setContentTitle(context.getString(R.string.research));
        // Splits seconds into minutes and seconds, e.g. 125 gives 2 and 5.
        builder.setContentText(String.format(context.getString(R.string.timePassed__),
            durationSecond / 60, durationSecond % 60));
        Notification not = builder.build();
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(null, id, not);
    }
}
