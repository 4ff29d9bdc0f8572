/*
 * Checks whether Google Play services can be used on the device and records the outcome in a
 * static status. When the error can be resolved by the user, the library's error dialog is shown.
 * Any exception is logged, reported and treated as unavailable.
 */
package ru.ixrevia.common.playservices;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.ixrevia.common.CrashReporter;

public class PlayServicesChecker {
    private static Availability status = Availability.Unknown;

    public enum Availability {
        Unknown, Available, Unavailable, UnavailableResolvable
    }

    public static boolean checkPlayServices(Activity activity) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int res = googleAPI.isGooglePlayServicesAvailable(activity);
            if(res != ConnectionResult.SUCCESS) {
                if(googleAPI.isUserResolvableError(res)) {
                    status = Availability.UnavailableResolvable;
                    // The third argument is the request code that the activity receives when the
                    // resolution returns.
                    Dialog dialog = googleAPI.getErrorDialog(activity, res, 9000);
                    dialog.show();
                } else {
                    status  = Availability.Unavailable;
                    Log.i("Holter_tag", "This device does not support GooglePlayServices");
                }
                return false;
            }
        } catch(Exception e) {
            Log.e(PlayServicesChecker.class.getSimpleName(), e.getMessage(), e);
            CrashReporter.report(e);
            return false;
        }
        // Reached only on SUCCESS, because every other path has already returned false.
        status = Availability.Available;
        return true;
    }
}
