/*
 * Push message for a research still in processing, recognised case-insensitively by type. It
 * carries a requestId, a numeric timestamp and an optional promocode, which handleMessage saves.
 * Its requestId is the tag that the later analyzed or rejected message cancels.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

public class ProcessingMessage extends FcmMessage implements PromocodeHolder {
    private final String requestId;
    private final long timestamp;
    private final String promocode;


    public ProcessingMessage(String from, Map<String, String> data) {
        super(from, data);
        requestId = data.get("requestId");
        // An empty timestamp gives 0, and "12345" gives 12345. A missing or non-numeric value
        // throws, and FcmMessage.parse turns that into an UnknownMessage.
        timestamp = data.get("timestamp").length() > 0 ? Long.parseLong(data.get("timestamp")) : 0;
        promocode = data.get("promocode");
    }

    public static boolean isProcessing(Map<String, String> data) {
        // Case-insensitive, so "processing" and "PROCESSING" both match.
        return data.containsKey("type") && "Processing".equalsIgnoreCase(data.get("type"));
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
        return MessageType.Processing;
    }

    /**
     * The same value as getRequestId.
     */
    public String getProcessingId() {
        return requestId;
    }
}
