/*
 * Contract for checking a JSON object and parsing it into a ChannelState.
 */
package app.channel;

import org.json.JSONException;
import org.json.JSONObject;

public interface ChannelParser {
    boolean isValid(JSONObject obj);

    ChannelState parse(JSONObject channelJson) throws JSONException;
}
