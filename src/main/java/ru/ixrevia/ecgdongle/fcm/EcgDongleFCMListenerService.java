/*
 * Receives Firebase push messages and token refreshes. onMessageReceived logs the sender and the
 * payload, then processMessage runs three steps. It parses the data map into a typed FcmMessage.
 * handleMessage then applies side effects: it saves a promocode and cancels the processing
 * notification for a research that has finished. Finally createHandler builds the matching
 * notification, which is shown. New tokens go to the FcmTokenManager singleton, which stores them
 * and syncs them with the server. The two static methods take a Context, so they can also run
 * outside the service.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.notification2.AppNotification;
import ru.ixrevia.ecgdongle.notification2.ErrorNotification;
import ru.ixrevia.ecgdongle.notification2.ProcessingNotification;
import ru.ixrevia.ecgdongle.notification2.RecommendationNotification;
import ru.ixrevia.ecgdongle.notification2.ResearchAnalyzedNotification;
import ru.ixrevia.ecgdongle.notification2.ResearchRejectedNotification;
import ru.ixrevia.ecgdongle.notification2.SubscriptionExpiresNotification;

/**
 * Сервис для получения сообщений от google cloud messaging
 */
public class EcgDongleFCMListenerService extends FirebaseMessagingService {

    /**
     * A null message is ignored. Any message type that implements PromocodeHolder has its
     * promocode saved, but only when the promocode is non-empty.
     */
    public static void handleMessage(FcmMessage message, Context context) {
        if (message == null) {
            return;
        }
        if (message instanceof PromocodeHolder) {
            String promocode = ((PromocodeHolder) message).getPromocode();
            if (promocode != null && promocode.length() > 0) {
                PatientInfo.savePromo(context, promocode);
            }
        }
        // An analyzed or rejected research cancels the processing notification tagged with the
        // same request id. For example, a ResearchDone message for id "42" cancels the tag "42".
        switch (message.getType()) {
            case ResearchAnalyzed:
            case ResearchRejected: {
                String researchId = message.getRequestId();
                ProcessingNotification.cancelByTag(context, researchId);
                break;
            }
        }
    }

    /**
     * Returns null for a null message and for Unknown or AutoCheckDone, so nothing is shown. The
     * casts rely on FcmMessage.parse creating the class that matches each type.
     */
    public static AppNotification createHandler(FcmMessage message, Context context) {
        if (message == null) {
            return null;
        }
        AppNotification handler = null;
        switch (message.getType()) {
            case ResearchAnalyzed:
                handler = new ResearchAnalyzedNotification(context, (ResearchAnalyzedMessage) message);
                break;
            case ResearchRejected:
                handler = new ResearchRejectedNotification(context, (ResearchRejectedMessage) message);
                break;
            case Error:
                handler = new ErrorNotification(context, (ErrorMessage) message);
                break;
            case Processing:
                handler = new ProcessingNotification(context, (ProcessingMessage) message);
                break;
            case SubscribeTrialExpire:
                handler = new SubscriptionExpiresNotification(context, (TrialExpireMessage) message);
                break;
            case Message:
                handler = new RecommendationNotification(context, (PlainMessage) message);
                break;
        }
        return handler;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String senderId = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");

        Log.d("Holter_tag_GCM_listener", "From: " + senderId);
        Log.d("Holter_tag_GCM_listener", "Message: " + data.toString());

        // A null sender is replaced with the text "null" so that startsWith below cannot throw.
        if (senderId == null) {
            senderId = "null";
        }
        if (senderId.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }
        processMessage(senderId, data);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("Holter_tag_GCM_listener", "Refreshed token: " + token);
        // The service itself is the Context, which FcmTokenManager turns into storage and sync
        // calls.
        FcmTokenManager.getInstance().storeToken(token, this);
    }


    /**
     * handleMessage runs before the notification is shown, so a finished research cancels its
     * processing notification before the result notification appears.
     */
    public void processMessage(String from, Map<String, String> data) {
        FcmMessage message = FcmMessage.parse(from, data);
        handleMessage(message, this);
        AppNotification notification = createHandler(message, this);
        if (notification != null) {
            notification.show();
        }
    }
}
