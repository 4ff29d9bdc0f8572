package ru.ixrevia.ecgdongle.util;

import android.app.Activity;

/**
 * Provides the "current" Activity.
 */
public interface ActivityProvider {
    /**
     * Implementations choose which Activity counts as current at call time.
     */
    Activity getActivity();
}
