/*
 * Builds an auto-cancelling alert on the high-importance ResearchAborted channel, posted under id
 * 3 with no tag. Its text names the configured device, and tapping it relaunches the main activity
 * as if from the launcher.
 */
package ru.ixrevia.ecgdongle.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.petnet.R;

public class DisconnectedNotification extends AppNotification {

    public DisconnectedNotification(Context context) {
        // Id 3 with a null tag is exactly what NotificationController.cancelResearchNotification
        // removes.
        super(context, 3, null);
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent resultIntent = new Intent(context, MainActivityEcgStick.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The fixed request code 2 means each build cancels the previous tap intent with that
        // code, so only the latest one stays live.
        return PendingIntent.getActivity(context, 2, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ResearchAborted");
        // Every _DEVICE_ placeholder in the localized string is replaced by the name PetNetConfig
        // returns for this context.
        String message = context.getString(R.string.ecgDongleDisconnected).replaceAll("_DEVICE_", PetNetConfig.instance.getDeviceName(context));

        builder.setContentTitle(context.getString(R.string.researchInterrupted))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_24_white)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(context.getResources().getColor(R.color.mainColor))
                .setContentIntent(createContentIntent());

        // Priority 0 is PRIORITY_DEFAULT. It only matters on Android versions before channels,
        // where the channel importance doesn't apply.
        builder.setPriority(0);

        // Below API 20 the launcher-style bitmap is added as the large icon. From API 20 on, no
        // large icon is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_notification_24)).getBitmap());
        }

        return builder;
    }
}
