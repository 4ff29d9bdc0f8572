package ru.ixrevia.ecgdongle.manager;

import android.content.Context;

/**
 * Tracks whether the research service currently runs in the foreground. One instance per
 * process.
 */
public class ForegroundStateManager {

    private static ForegroundStateManager instance;

    private volatile boolean foreground;

    private ForegroundStateManager() {
    }

    public static synchronized ForegroundStateManager get(Context context) {
        if (instance == null) {
            instance = new ForegroundStateManager();
        }
        return instance;
    }

    public void onForegroundStarted() {
        foreground = true;
    }

    public void onForegroundStopped() {
        foreground = false;
    }
}
