/*
 * Stand-in for com.google.firebase:firebase-crashlytics (class FirebaseCrashlytics), which no
 * registry serves. Only the members the app calls. There is no report server here: a recorded
 * exception becomes a pending report (with the custom keys and log lines set so far), and
 * sendUnsentReports() hands every pending report to logcat and drops it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    /** Crashlytics keeps at most 64 custom keys and 64 KB of log per session. */
    private static final int MAX_KEYS = 64;
    private static final int MAX_LOG_CHARS = 64 * 1024;

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final StringBuilder logs = new StringBuilder();
    private final List<String> unsentReports = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        if (!customKeys.containsKey(key) && customKeys.size() >= MAX_KEYS) {
            Log.w(TAG, "Exceeded maximum number of custom keys (" + MAX_KEYS + ")");
            return;
        }
        customKeys.put(key, value);
    }

    public synchronized void log(String message) {
        logs.append(System.currentTimeMillis()).append(' ').append(message).append('\n');
        if (logs.length() > MAX_LOG_CHARS) {
            logs.delete(0, logs.length() - MAX_LOG_CHARS);
        }
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        final StringWriter report = new StringWriter();
        final PrintWriter out = new PrintWriter(report);
        out.println("Non-fatal exception at " + System.currentTimeMillis());
        throwable.printStackTrace(out);
        for (Map.Entry<String, String> entry : customKeys.entrySet()) {
            out.println("key " + entry.getKey() + " = " + entry.getValue());
        }
        if (logs.length() > 0) {
            out.println("log:");
            out.print(logs);
        }
        out.flush();
        unsentReports.add(report.toString());
    }

    public void sendUnsentReports() {
        final List<String> reports;
        synchronized (this) {
            reports = new ArrayList<>(unsentReports);
            unsentReports.clear();
        }
        for (String report : reports) {
            Log.e(TAG, report);
        }
    }
}
