/*
 * Records exceptions with Firebase Crashlytics, first copying any string extras into custom keys
 * and then asking the SDK to send unsent reports. Every public method ends in recordException:
 * report passes no extras, reportWithLog first logs debug text and can store log lines under the
 * logcat key, and reportCountryFixes turns each fix into JSON keyed by its index.
 * createErrorListener gives other code an ErrorListener that forwards to report.
 */
package ru.ixrevia.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.ErrorListener;
import ru.ixrevia.common.labels.LabelSource;
import ru.ixrevia.transport.manager.location.CountryFixList;

import java.util.HashMap;
import java.util.Map;

public class CrashReporter {
    public static ErrorListener createErrorListener() {
        return new ErrorListener() {
            @Override
            public void onError(Exception e) {
                CrashReporter.report(e);
            }
        };
    }

    public static void recordException(Throwable t, Map<String, String> extras) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if(extras != null) {
            for(Map.Entry<String, String> entry : extras.entrySet()) {
                crashlytics.setCustomKey(entry.getKey(), entry.getValue());
            }
        }
        // Set after the extras, so this payload wins over any extra that also uses the
        // exceptionPayload key.
        if(t instanceof StringPayloadException) {
            crashlytics.setCustomKey("exceptionPayload", ((StringPayloadException)t).getPayload());
        }
        crashlytics.recordException(t);
        crashlytics.sendUnsentReports();
    }

    public static void reportCountryFixes(CountryFixList fixes) {
        // Only this method checks the shared flag; report and reportWithLog record whatever its
        // value.
        if(!DebugFlags.crashReportingEnabled) {
            return;
        }

        final Map<String, String> extras = new HashMap<String, String>();
        // Keys are list positions as decimal strings, so a list of three fixes fills keys 0, 1 and
        // 2.
        for(int i=0; i< fixes.size(); ++i) {
            extras.put(Integer.toString(i), fixes.get(i).toJson());
        }
        recordException(new HandledException("report countryFixes"), extras);
    }

    public static void report(Throwable t) {
        recordException(t, null);
    }

    public static void reportWithLog(Throwable t, String debugInfo, int logLines) {
        if(debugInfo != null) {
            FirebaseCrashlytics.getInstance().log(debugInfo);
        }
        if(logLines > 0) {
            final String log = new LabelSource().readLog(logLines);
            FirebaseCrashlytics.getInstance().setCustomKey("logcat", log);
        }
        // An empty map adds no keys, just as null does in recordException.
        recordException(t, new HashMap<String, String>());
    }
}
