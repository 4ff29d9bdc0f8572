/*
 * Posts a notification that a research recording has finished, showing its duration in minutes and
 * seconds. Tapping it opens the main activity with a Page built for that research and config,
 * passed in the ecg.page extra.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.petnet.R;

public class ResearchCompleteNotification extends AppNotification {

    private final Research session;
    private final StartScanningConfig config;

    public ResearchCompleteNotification(Context context, Research session,
          StartScanningConfig config) {
        super(context, 2, null);
        this.session = session;
        this.config = config;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent = new Intent(context, MainActivityEcgStick.class);
        Page page = Page.forResearch(session, config);
        // withFlagSet is applied before putExtra, so the flag is part of the page the activity
        // receives.
        page.withFlagSet(1);
        intent.putExtra("ecg.page", page);
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
              PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");
        // getDuration is treated as milliseconds; e.g. 185000 gives 185 seconds, shown as 3
        // minutes and 5 seconds.
        final int duration = (int) (session.getDuration() / 1000L);

        builder
            .setContentTitle(context.getString(R.string.researchComplete))
            .setContentText(context
                .getString(R.string.durationMinSec, duration / 60, duration % 60))
            .setSmallIcon(R.drawable.ic_notification_24_white)
            .setDefaults(0xFFFFFFFF)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setColor(context.getResources().getColor(R.color.mainColor))
            .setContentIntent(createContentIntent())
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT < 20) {
            BitmapDrawable drawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.ic_notification_24);
            builder.setLargeIcon(drawable.getBitmap());
        }

        return builder;
    }
}
