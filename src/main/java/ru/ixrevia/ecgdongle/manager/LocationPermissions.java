/*
 * Requests fine location, coarse location or both at runtime, as chosen at construction, through
 * RxPermissions. A Runnable reports success and a LocationCallback reports denial. requestLocation
 * builds one combined permission stream, so a single result covers every permission requested.
 */
package ru.ixrevia.ecgdongle.manager;

import android.Manifest;
import android.app.Activity;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

public class LocationPermissions {

    private final RxPermissions rxPermissions;

    private final boolean fineLocation;
    private final boolean coarseLocation;

    /**
     * Specific location permission manager
     */
    public LocationPermissions(Activity activity, boolean fineLocation, boolean coarseLocation) {
        this.rxPermissions = new RxPermissions(activity);
        this.fineLocation = fineLocation;
        this.coarseLocation = coarseLocation;
    }

    public void requestLocation(final Runnable onGranted, LocationCallback result) {
        Observable<Permission> permission;
        // The two flags decide which permissions join the combined request; when both are false,
        // nothing is asked and onGranted runs directly.
        if (fineLocation && coarseLocation) {
            permission = Observable.just("")
                    .compose(rxPermissions.ensureEachCombined(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        } else if (fineLocation) {
            permission = Observable.just("")
                    .compose(rxPermissions.ensureEachCombined(Manifest.permission.ACCESS_FINE_LOCATION));
        } else if (coarseLocation) {
            permission = Observable.just("")
                    .compose(rxPermissions.ensureEachCombined(Manifest.permission.ACCESS_COARSE_LOCATION));
        } else {
            // Nothing to request
            onGranted.run();
            return;
        }
        // The combined Permission is granted only when every requested permission is granted;
        // otherwise shouldShowRequestPermissionRationale separates a plain denial from a permanent
        // one.
        permission.subscribe(permissions -> {
            if (permissions.granted) {
                // All requested permissions are granted
                if (onGranted != null)
                    onGranted.run();
            } else if (permissions.shouldShowRequestPermissionRationale) {
                // At least one permission is denied without "Never ask again" flag
                if (result != null)
                    result.onResult(false);
            } else {
                // The permission was denied and there is no rationale to show; the code reports
                // this as the "Never ask again" case by passing true.
                if (result != null)
                    result.onResult(true);
            }
        });
    }

    public interface LocationCallback {
        /**
         * Called when location access is denied
         *
         * @param denied true if denied with "Never ask again" flag
         */
        void onResult(boolean denied);
    }
}
