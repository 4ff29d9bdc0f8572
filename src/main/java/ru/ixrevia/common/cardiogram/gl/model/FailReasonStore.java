/*
 * Remembers which kinds of rendering failure have occurred for each screen orientation and
 * cardiogram speed, and picks theme settings from them. Failure sets live in a process-wide map
 * that is also its own lock, and are mirrored to default shared preferences as JSON arrays of enum
 * names. reasonsFor loads a set from preferences the first time a key is asked for and then hands
 * back the cached instance. recordFailure adds to that instance and writes it out on a background
 * thread, while buildSkin and its async wrapper read it to choose the minor grid step.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ixrevia.common.cardiogram.CardiogramParams;

public class FailReasonStore {

    private final Context context;
    /**
     * Shared by every instance in the process and keyed by failKey; it is also the lock held
     * around every read or change of the sets it holds.
     */
    private static final HashMap<String, EnumSet<FailureKind>> reasonCache = new HashMap<>();

    public FailReasonStore(Context context) {
        // Kept as the application context, which outlives any single activity.
        this.context = context.getApplicationContext();
    }

    private static String sourceKey(CardiogramParams params) {
        return String.format(Locale.US, "sp%d", params.speed);
    }

    /**
     * Example: portrait with speed 25 gives fails_port_sp25.
     */
    private static String failKey(Configuration config, CardiogramParams params) {
        return "fails_" + orientationName(config) + "_" + sourceKey(params);
    }

    private String keyFor(CardiogramParams params) {
        return failKey(context.getResources().getConfiguration(), params);
    }

    /**
     * Preference IO runs outside the lock; the second check keeps whichever set reached the map
     * first, so concurrent callers share one instance and a reason added to it is not lost to a
     * later overwrite.
     */
    private EnumSet<FailureKind> reasonsFor(CardiogramParams params,
                                            Configuration config) {
        String key = failKey(config, params);
        synchronized (reasonCache) {
            if (reasonCache.containsKey(key)) {
                return reasonCache.get(key);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        EnumSet<FailureKind> fromStore = readReasons(key, prefs);
        synchronized (reasonCache) {
            EnumSet<FailureKind> existing = reasonCache.get(key);
            if (existing != null) {
                return existing;
            }
            reasonCache.put(key, fromStore);
        }
        return fromStore;
    }

    private static String orientationName(Configuration config) {
        String o;
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                o = "land";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                o = "port";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                o = "undef";
                break;
            default:
                o = "unknown";
        }
        return o;
    }

    /**
     * Malformed JSON yields an empty set, and array entries that are not FailureKind names are
     * skipped one by one.
     */
    private static EnumSet<FailureKind> readReasons(String key, SharedPreferences prefs) {
        EnumSet<FailureKind> reasons = EnumSet.noneOf(FailureKind.class);
        String string = prefs.getString(key, null);
        if (string != null) {
            try {
                JSONArray array = new JSONArray(string);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String reason = array.getString(i);
                        FailureKind failureKind = FailureKind.valueOf(reason);
                        reasons.add(failureKind);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reasons;
    }

    /**
     * True once this process has cached an entry for the current orientation's key, even an empty
     * one; preferences are not read here.
     */
    public boolean hasFailures(CardiogramParams params) {
        String key = keyFor(params);
        synchronized (reasonCache) {
            return reasonCache.containsKey(key);
        }
    }

    public Theme buildSkin(CardiogramParams params, Integer majorMinorR) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        EnumSet<FailureKind> reasons = reasonsFor(params, config);
        boolean failed = reasons.contains(FailureKind.FailedIntIndices);
        // Minor step is 3 after a FailedIntIndices failure and 5 otherwise; a non-null majorMinorR
        // overrides either.
        int defaultMinorStep = failed ? 3 : 5;
        int imajorMinorR = majorMinorR == null
                ? defaultMinorStep
                : majorMinorR;

        return Theme.forTheme(Theme.ThemeKind.Gray, imajorMinorR);
    }

    public void loadSkinAsync(final CardiogramParams params, final Integer majorMinorR, final SkinCallback callback) {
        // Created on the caller's thread so the callback is delivered back to that thread's
        // looper.
        final Handler handler = new Handler(Looper.myLooper());
        Configuration config = context.getResources().getConfiguration();

        Thread thread = new Thread("loadSkinAsync") {
            @Override
            public void run() {
                final Theme theme = buildSkin(params, majorMinorR);
                handler.post(() -> callback.onSkinReady(theme));
            }
        };

        thread.start();
    }

    public void recordFailure(CardiogramParams source, FailureKind failureKind) {
        Context ctx = this.context;
        Configuration config = ctx.getResources().getConfiguration();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = keyFor(source);
        // reasonsFor returns the cached set itself, so adding to it under the lock updates the
        // cache in place.
        EnumSet<FailureKind> reasons = reasonsFor(source, config);
        synchronized (reasonCache) {
            reasons.add(failureKind);
        }
        saveReasons(reasons, key, prefs);
    }

    private void saveReasons(final EnumSet<FailureKind> reasons, final String key, final SharedPreferences prefs) {
        Thread saver = new Thread("saveFailReasons") {
            @Override
            public void run() {
                JSONArray arr = new JSONArray();
                // Names are copied under the lock because recordFailure may add to the same set
                // meanwhile.
                synchronized (reasonCache) {
                    for (FailureKind reason : reasons) {
                        arr.put(reason.name());
                    }
                }

                String jsonString = arr.toString();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putString(key, jsonString).apply();
            }
        };
        saver.start();
    }

    public interface SkinCallback {
        void onSkinReady(Theme source);
    }
}
