/*
 * One-time preference migration: when the stored marker is below 81, including when the key is
 * absent, it calls PetNetConfig.instance.handleEvent with ReplyMode.SingleCommandIgnoreBadReplies.
 * It then stores 85, so later calls skip the step.
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.transport.device.ReplyMode;

public class PreferenceMigrator {
    public static void migrate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int resetCrutchesVersion = prefs.getInt("resetCrutchesVersion", 0);
        if (resetCrutchesVersion < 81) {
            PetNetConfig.instance.handleEvent(context, ReplyMode.SingleCommandIgnoreBadReplies);
            prefs.edit().putInt("resetCrutchesVersion", 85).apply();
        }
    }
}
