/*
 * Stand-in for com.google.firebase:firebase-messaging (class RemoteMessage), which no registry
 * serves. Only the members the app calls. Built, as in the library, from the extras of the
 * delivered intent: the sender is the "from" extra; the data payload is every other string extra
 * except the transport's own keys ("google.*", "gcm.*", "message_type", "collapse_key").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            final Map<String, String> payload = new HashMap<>();
            for (String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) {
                    continue;
                }
                payload.put(key, (String) value);
            }
            data = Collections.unmodifiableMap(payload);
        }
        return data;
    }
}
