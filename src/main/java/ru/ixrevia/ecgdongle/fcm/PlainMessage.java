/*
 * Push message with type "Message" that carries an optional url, title and text, shown through
 * RecommendationNotification. The title and the text are Java-unescaped, so the two characters
 * backslash and n become a newline. A missing value stays null, because unescapeJava returns null
 * for null.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class PlainMessage extends FcmMessage {

    private final String url;
    private final String title;
    private final String message;

    public PlainMessage(String from, Map<String, String> data) {
        super(from, data);
        url = data.get("url");
        title = StringEscapeUtils.unescapeJava(data.get("title"));
        message = StringEscapeUtils.unescapeJava(data.get("message"));
    }

    /**
     * The match is case-sensitive.
     */
    public static boolean isMessage(Map<String, String> data) {
        return data.containsKey("type") && "Message".equals(data.get("type"));
    }

    @Override
    public String getRequestId() {
        // The url is the id when present, otherwise the title. For example, no url and the title
        // "Hi" give "Hi"; if both are missing, the id is null.
        return url == null ? title : url;
    }

    @Override
    public MessageType getType() {
        return MessageType.Message;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
