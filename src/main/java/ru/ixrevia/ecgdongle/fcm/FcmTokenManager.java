/*
 * A process-wide singleton that keeps the push token persisted in TokenStorage and pushed to the
 * server. storeToken moves the stored TokenStatus to a not-sent state and starts a TokenSyncer. On
 * success, the syncer calls markSent, which marks the token as sent and records the time.
 * checkToken re-syncs or fetches a token only when more than a day has passed since the last
 * markSent in this process. The status and token survive restarts in SharedPreferences; the
 * timestamp lives only in memory.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmTokenManager {

    /**
     * Starts at 0 in every process, so the first checkToken call always passes the interval test.
     */
    private long lastCheckTime = 0;

    /**
     * The success listener is bound to the activity's lifecycle. The application context is
     * captured so that storing the token does not depend on the activity.
     */
    public static void fetchAndSendToken(Activity activity) {
        final Context context = activity.getApplicationContext();
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, instanceIdResult -> {
            String newToken = instanceIdResult.getToken();
            Log.d("newToken", newToken);
            FcmTokenManager.getInstance().storeToken(newToken, context);
        });
    }

    public static TokenStatus getTokenStatus(Context context) {
        TokenStorage tokenStorage = new TokenStorage(context);
        return tokenStorage.getTokenStatus();
    }

    public static FcmTokenManager getInstance() {
        return TokenManagerHolder.instance;
    }

    /**
     * The holder class creates the instance lazily and thread-safely when getInstance first
     * touches it.
     */
    private static class TokenManagerHolder {
        private static FcmTokenManager instance = new FcmTokenManager();
    }

    /**
     * A failed task or a null token is dropped; nothing is retried until a later checkToken.
     */
    private void onTokenResult(Context context, Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            if (token != null) {
                storeToken(token, context);
            }
        }
    }

    private void syncWithServer(TokenStorage tokenStorage, Context context) {
        TokenSyncer tokenSyncer = new TokenSyncer(context);
        tokenSyncer.sync(tokenStorage);
    }

    /**
     * Every status except None returns the stored token, whether or not it has reached the server.
     */
    public String getToken(Context context) {
        TokenStorage tokenStorage = new TokenStorage(context);
        TokenStatus status = tokenStorage.getTokenStatus();
        switch (status) {
            case SentToServer:
            case UpdatedNotSentToServer:
            case NotSentToServer:
                return tokenStorage.getToken();
        }
        return null;
    }

    public void checkToken(Context context) {
        long currentTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. If markSent ran one hour ago,
        // the check is skipped.
        if (currentTime - lastCheckTime > 24 * 60 * 60 * 1000) {
            TokenStorage tokenStorage = new TokenStorage(context);
            String token = tokenStorage.getToken();
            // With a stored token, it syncs whatever the status, including SentToServer.
            if (token != null) {
                syncWithServer(tokenStorage, context);
            } else {
                Context appContext = context.getApplicationContext();
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenResult(appContext, task));
            }
        }
    }

    /**
     * Changes are applied before the sync. SharedPreferences apply updates memory immediately, so
     * TokenSyncer reads the new token.
     */
    public void storeToken(String token, Context context) {
        if (token == null) {
            return;
        }
        TokenStorage tokenStorage = new TokenStorage(context);
        final TokenStatus tokenStatus = tokenStorage.getTokenStatus();
        switch (tokenStatus) {
            // First token ever: it is stored as not sent.
            case None: {
                tokenStorage.edit()
                        .setTokenStatus(TokenStatus.NotSentToServer)
                        .setToken(token)
                        .apply();
                syncWithServer(tokenStorage, context);
                break;
            }
            // The same token as before means nothing to do. A different token records the previous
            // one as oldToken and marks the pair as updated.
            case SentToServer: {
                String oldToken = tokenStorage.getToken();
                if (token.equals(oldToken)) {
                    return;
                }
                if (oldToken == null) {
                    tokenStorage.edit()
                            .setTokenStatus(TokenStatus.NotSentToServer)
                            .setToken(token)
                            .apply();
                } else {
                    tokenStorage.edit()
                            .setTokenStatus(TokenStatus.UpdatedNotSentToServer)
                            .setToken(token)
                            .setOldToken(oldToken)
                            .apply();
                }
                syncWithServer(tokenStorage, context);
                break;
            }
            // The token is replaced and the status is kept; there is no previous sent token to
            // remember.
            case NotSentToServer: {
                tokenStorage.edit()
                        .setTokenStatus(TokenStatus.NotSentToServer)
                        .setToken(token)
                        .apply();
                syncWithServer(tokenStorage, context);
                break;
            }
            // oldToken is not touched, so it keeps the last token that reached the server even
            // after several unsent refreshes.
            case UpdatedNotSentToServer: {
                tokenStorage.edit()
                        .setTokenStatus(TokenStatus.UpdatedNotSentToServer)
                        .setToken(token)
                        .apply();
                syncWithServer(tokenStorage, context);
                break;
            }
        }
    }

    /**
     * The time is recorded for every status, but only the two not-sent states switch to
     * SentToServer and drop oldToken.
     */
    public void markSent(Context context) {
        lastCheckTime = System.currentTimeMillis();
        TokenStorage tokenStorage = new TokenStorage(context);
        final TokenStatus tokenStatus = tokenStorage.getTokenStatus();
        switch (tokenStatus) {
            case NotSentToServer:
            case UpdatedNotSentToServer: {
                tokenStorage.edit()
                        .setTokenStatus(TokenStatus.SentToServer)
                        .setOldToken(null)
                        .apply();
                break;
            }
        }
    }

}
