package ru.ixrevia.common.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether push messages can be received: they come through Google Play services.
 */
public class PushSupport {
    /** Asks without showing anything; PlayServicesChecker is the one that offers a fix. */
    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
