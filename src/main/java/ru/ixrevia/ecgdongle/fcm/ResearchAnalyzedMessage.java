/*
 * Result message for an analyzed research, recognised by the type "ResearchDone" but reported as
 * ResearchAnalyzed. It carries a requestId, a timestamp, an optional promocode and a rating code.
 * handleMessage uses the requestId to cancel the matching processing notification, and
 * ResearchAnalyzedNotification shows the message.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

public class ResearchAnalyzedMessage extends FcmMessage implements PromocodeHolder {

    private final String requestId;
    private final long timestamp;
    private final String promocode;
    private final String ratingCode;

    public ResearchAnalyzedMessage(String from, Map<String, String> data) {
        super(from, data);
        requestId = data.get("requestId");
        // The same timestamp rule as ProcessingMessage: empty gives 0, and a missing or
        // non-numeric value makes parse fall back to UnknownMessage.
        timestamp = data.get("timestamp").length() > 0 ? Long.parseLong(data.get("timestamp")) : 0;
        promocode = data.get("promocode");
        ratingCode = data.get("ratingCode");
    }

    public static boolean isResearchDone(Map<String, String> data) {
        // The type text is "ResearchDone", not the enum name, and the match is case-sensitive.
        return data.containsKey("type") && "ResearchDone".equals(data.get("type"));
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
        return MessageType.ResearchAnalyzed;
    }

    public String getRatingCode() {
        return ratingCode;
    }

    /**
     * The same value as getRequestId, which is the tag used to cancel the processing notification.
     */
    public String getResearchId() {
        return requestId;
    }
}
