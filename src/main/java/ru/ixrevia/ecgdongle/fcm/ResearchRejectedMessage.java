/*
 * Rejection of a research, with a requestId, a timestamp, an optional promocode and a reason.
 * Unlike the other messages, it is recognised by which keys are present, not by a type value.
 * handleMessage cancels the processing notification with the same requestId, and
 * ResearchRejectedNotification shows the message.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

public class ResearchRejectedMessage extends FcmMessage implements PromocodeHolder {
    private final String requestId;
    private final long timestamp;
    private final String promocode;
    private final String reason;

    public ResearchRejectedMessage(String from, Map<String, String> data) {
        super(from, data);
        requestId = data.get("requestId");
        // Empty gives 0; a missing value cannot reach this point, because the predicate requires
        // the key.
        timestamp = data.get("timestamp").length() > 0 ? Long.parseLong(data.get("timestamp")) : 0;
        promocode = data.get("promocode");
        reason = data.get("reason");
    }

    public static boolean isResearchRejected(Map<String, String> data) {
        // All four keys must be present, and their values are not checked. For example, requestId
        // "7", timestamp "", promocode "" and reason "x" give a rejection with timestamp 0. A type
        // of Processing, AutoCheckDone or ResearchDone takes precedence, because parse tests those
        // first.
        return data.containsKey("requestId") && data.containsKey("timestamp") && data.containsKey("promocode") && data.containsKey("reason");
    }

    @Override
    public String getPromocode() {
        return promocode;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public MessageType getType() {
        return MessageType.ResearchRejected;
    }

    public String getReason() {
        return reason;
    }

    public String getResearchId() {
        return requestId;
    }

}
