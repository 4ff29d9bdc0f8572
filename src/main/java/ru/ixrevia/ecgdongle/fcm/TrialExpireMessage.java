/*
 * Push message for a subscription trial that is expiring, recognised by the type
 * "SubscribeTrialExpire". It carries a requestId and an optional url and is shown through
 * SubscriptionExpiresNotification.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

public class TrialExpireMessage extends FcmMessage {

    private final String requestId;
    private final String url;

    public TrialExpireMessage(String from, Map<String, String> data) {
        super(from, data);
        requestId = data.get("requestId");
        url = data.get("url");
    }

    public static boolean isSubscribeTrialExpire(Map<String, String> data) {
        // The match is case-sensitive.
        return data.containsKey("type") && "SubscribeTrialExpire".equals(data.get("type"));
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public MessageType getType() {
        return MessageType.SubscribeTrialExpire;
    }

    public String getUrl() {
        return url;
    }
}
