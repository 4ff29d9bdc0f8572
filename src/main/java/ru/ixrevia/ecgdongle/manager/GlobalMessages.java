/*
 * Fetches server messages using the stored push token and shows each one as a notification at most
 * once per tag. The request's success callback runs on the main looper and hands the array to
 * showMessages. showMessages records each shown tag as true in the "globalMessages" preferences
 * file.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import ru.ixrevia.ecgdongle.fcm.TokenStorage;
import ru.ixrevia.ecgdongle.model.Message2;
import ru.ixrevia.ecgdongle.network.api.InformationRequest;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;
import ru.ixrevia.ecgdongle.notification.NotificationController;

/**
 * Request updates about global messages from server
 *
 * @see #fetchMessages()
 */
public class GlobalMessages {

    private static volatile GlobalMessages sInstance;
    private static final Object LOCK = new Object();

    private final Context context;

    public GlobalMessages(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GlobalMessages getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null)
                    sInstance = new GlobalMessages(context);
            }
        }
        return sInstance;
    }

    public void fetchMessages() {
        String token = new TokenStorage(context).getToken();
        new InformationRequest(token)
                .setSuccessListener((request, messages) -> this.showMessages(request, messages))
                .setHandler(new Handler(Looper.getMainLooper())) // Execute on main thread
                .start();
    }
    private void showMessages(AsyncRequest request, Message2[] messages) {
        // Already shown flag per tag
        SharedPreferences sPrefs = context.getSharedPreferences("globalMessages", Context.MODE_PRIVATE);
        boolean changed = false;
        SharedPreferences.Editor changer = sPrefs.edit();
        for (Message2 message : messages) {
            // A tag already flagged true is skipped, so a message that comes back in later fetches
            // is not shown again. Two messages with the same tag in one batch are both shown,
            // because the flag is read from the stored preferences and the editor's changes are
            // not saved yet.
            if (sPrefs.getBoolean(message.getTag(), false))
                continue; // Already shown, skip it
            changer.putBoolean(message.getTag(), true);
            changed = true;
            NotificationController.getInstance(context).showMessageNotification(message);
        }
        // Writes only when something new was shown; apply saves the changes asynchronously.
        if (changed)
            changer.apply();
    }
}
