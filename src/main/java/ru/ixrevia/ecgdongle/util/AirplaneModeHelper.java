/*
 * Reads the system airplane-mode setting and opens the system screen where the user can change it,
 * using the application context taken in the constructor unless setContext replaces it.
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeHelper {
    private Context context;

    public AirplaneModeHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isAirplaneModeOn() {
        // Any nonzero value counts as on; a missing setting falls back to 0, which is reported as
        // off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void openAirplaneModeSettings() {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        // The constructor stores the application context, which can start an activity only into a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
