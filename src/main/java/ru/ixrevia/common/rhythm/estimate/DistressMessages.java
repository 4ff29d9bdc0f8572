/*
 * Maps a distress index to a localized label using fixed bands: below 30, 30 to 119, 120 to 249,
 * 250 to 399, 400 to 799, and 800 up. Both methods use the same bands. distressLabel returns null
 * for the lowest band, while detailedDistressLabel returns a separate string resource for it.
 */
package ru.ixrevia.common.rhythm.estimate;

import android.content.Context;

import ru.ixrevia.common.StringResources;

public class DistressMessages {
    public static String distressLabel(int distressIndex, Context context) {
        if (distressIndex < 30) {
            // Callers must handle a null label for indexes below 30.
            return null;
        } else if (distressIndex < 120) {
            return context.getString(StringResources.distress_normal);
        } else if (distressIndex < 250) {
            return context.getString(StringResources.distress_compensated);
        } else if (distressIndex < 400) {
            return context.getString(StringResources.distress_risky);
        } else if (distressIndex < 800) {
            return context.getString(StringResources.distress_damaging);
        } else {
            return context.getString(StringResources.distress_critical);
        }
    }

    public static String detailedDistressLabel(int distressIndex, Context context) {
        if (distressIndex < 30) {
            return context.getString(StringResources.distress2_unknown);
        } else if (distressIndex < 120) {
            return context.getString(StringResources.distress2_normal);
        } else if (distressIndex < 250) {
            return context.getString(StringResources.distress2_compensated);
        } else if (distressIndex < 400) {
            return context.getString(StringResources.distress2_risky);
        } else if (distressIndex < 800) {
            return context.getString(StringResources.distress2_damaging);
        } else {
            return context.getString(StringResources.distress2_critical);
        }

    }
}
