/*
 * Pair of callbacks, each handed an Activity, for entering and leaving it.
 */
package ru.ixrevia.ecgdongle.onboarding;

import android.app.Activity;

public interface ActivityHook {
    void onEnter(Activity activity);
    void onLeave(Activity activity);
}
