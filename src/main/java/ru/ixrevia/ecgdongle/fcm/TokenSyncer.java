/*
 * Sends the stored push token to the server with one of two requests. With no files in the local
 * research database, it sends a plain PushTokenRequest with the token. Otherwise it sends a
 * PushTokenChangedRequest with the first file's request id, the saved clientId and the token.
 * Success of either request calls FcmTokenManager.markSent on the main thread. Errors from the
 * second request are ignored, and the first request sets no error listener.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;
import ru.ixrevia.ecgdongle.network.api.PushTokenChangedRequest;
import ru.ixrevia.ecgdongle.network.api.PushTokenRequest;

public class TokenSyncer {

    final Context context;

    public TokenSyncer(Context context) {
        // The application context is kept, because the request callbacks can outlive the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    private void sendToken(String token) {
        new PushTokenRequest(token, context)
                .setSuccessListener(this::onTokenSent)
                .setHandler(new Handler(Looper.getMainLooper()))
                .start();
    }

    private void sendUserTokens(TokenStorage storage, Payment[] files) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the first file's request id is sent; sync calls this only when the array is
        // non-empty.
        String researchId = files[0].getRequestId();
        String token = storage.getToken();
        // Null if no clientId has been saved in the default preferences.
        String clientId = preferences.getString("ecg_pr_clientId", null);
        new PushTokenChangedRequest(researchId, clientId, token)
                .setSuccessListener(this::onTokenSent)
                .setErrorListener(this::onTokenError)
                .setHandler(new Handler(Looper.getMainLooper()))
                .start();
    }

    /**
     * The status stays not-sent, so a later storeToken or checkToken tries again.
     */
    private void onTokenError(AsyncRequest request, Exception error) {
        // Errors are ignored
    }

    private void onTokenSent(AsyncRequest request, Boolean response) {
        FcmTokenManager.getInstance().markSent(context);
    }

    public void sync(TokenStorage tokenStorage) {
        Payment[] files = ResearchDatabase.loadAllFiles(context);
        String token = tokenStorage.getToken();
        // With no files and no token, nothing is sent and the status is left unchanged.
        if (files == null || files.length == 0) {
            if (token != null) {
                sendToken(token);
            }
        } else {
            // This branch does not check the token for null and passes it as read.
            sendUserTokens(tokenStorage, files);
        }
    }

}
