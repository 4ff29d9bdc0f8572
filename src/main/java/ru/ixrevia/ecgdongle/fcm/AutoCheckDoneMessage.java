/*
 * Push message recognised by a type of exactly "AutoCheckDone"; it keeps only the requestId.
 * FcmMessage.parse tests for it right after the Processing check. createHandler has no case for
 * it, so no notification is shown.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

public class AutoCheckDoneMessage extends FcmMessage {

    private final String requestId;

    public AutoCheckDoneMessage(String from, Map<String, String> data) {
        super(from, data);
        requestId = data.get("requestId");
    }

    /**
     * The comparison is case-sensitive, unlike the Processing check.
     */
    public static boolean isAutoCheckDone(Map<String, String> data) {
        return data.containsKey("type") && "AutoCheckDone".equals(data.get("type"));
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public MessageType getType() {
        return MessageType.AutoCheckDone;
    }
}
