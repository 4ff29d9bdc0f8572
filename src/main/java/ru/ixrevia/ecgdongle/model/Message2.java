/*
 * A message built from a JSON object with required id, title, body and priority and an optional
 * link, plus identifiers derived from its id.
 */
package ru.ixrevia.ecgdongle.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 implements Serializable {
    public String id;
    public String title;
    public String body;
    public int priority;
    public String link;

    /**
     * A missing required key, or a priority that is not a number, throws JSONException. An
     * explicit JSON null link becomes a Java null rather than the text "null".
     */
    public Message2(final JSONObject json) throws JSONException {
        id = json.getString("id");
        title = json.getString("title");
        body = json.getString("body");
        priority = json.getInt("priority");
        if (json.isNull("link")) {
            link = null;
        } else {
            link = json.getString("link");
        }
    }

    public int getIntId() {
        try {
            // A numeric id such as "42" is used as is.
            return Integer.parseInt(id);
        } catch (final NumberFormatException e) {
            // A non-numeric id such as "abc" falls back to its absolute string hash, so two
            // different ids can end up with the same number.
            return Math.abs(id.hashCode());
        }
    }

    public String getTag() {
        return "msg" + id;
    }
}
