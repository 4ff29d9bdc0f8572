/*
 * Stand-in for com.google.firebase:firebase-analytics (class FirebaseAnalytics), which no registry
 * serves. Only the members the app calls. There is no analytics server here: an event that passes
 * the naming rules of Firebase Analytics is written to logcat with its parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static final int MAX_EVENT_NAME_LENGTH = 40;
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private static FirebaseAnalytics instance;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public final void logEvent(String name, Bundle params) {
        if (!isValidEventName(name)) {
            Log.w(TAG, "Invalid event name, event not logged: " + name);
            return;
        }
        final StringBuilder line = new StringBuilder("Logging event: ")
                .append(context.getPackageName()).append(' ').append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }

    /**
     * Reserved event names such as session_start or app_remove pass this check, and parameters are
     * logged unchecked. Firebase Analytics drops events with reserved names and limits how many
     * parameters an event has and how long they are.
     */
    private static boolean isValidEventName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_EVENT_NAME_LENGTH) {
            return false;
        }
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }
}
