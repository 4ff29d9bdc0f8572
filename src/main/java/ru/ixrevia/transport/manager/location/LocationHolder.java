/*
 * Finds the device's country from three sources: the last known position reverse-geocoded to an
 * address, the SIM or network country, and an IP lookup service. The latest result is kept in a
 * static field. detect takes the first usable answer in that order, while detectAll collects all
 * of them for CountryFixList.best. refreshAsync runs detect on a background executor and stores
 * its result, and location updates from LocationProvider also overwrite the stored result through
 * onAddressFound. The flags set by setLocationPermissions decide which position providers may be
 * used.
 */
package ru.ixrevia.transport.manager.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import common.base.lib.util.StreamUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHolder implements LocationProvider.LocationCallback {

    /**
     * Static switches read by the detectors; fine (GPS) lookup stays off until
     * setLocationPermissions turns it on.
     */
    private static volatile boolean simEnabled = true, ipEnabled = true, coarseEnabled = true, fineEnabled;
    // Registered with LocationProvider, which hands it the address of each location update.
    static LocationHolder instance = new LocationHolder();
    /**
     * Latest known fix, written by LookupTask and by onAddressFound; volatile so readers on other
     * threads see the newest write.
     */
    private static volatile LocationInfo current;

    private static LocationInfo detect(Context context) {
        final LocationInfo location = detectByLocation(context);
        if (location != null) {
            return location;
        }
        final LocationInfo sim = detectBySim(context);
        // An unreliable SIM answer (network country) is held back so the IP lookup can be tried
        // first; it is used only if that lookup fails.
        if (sim != null && sim.isReliable()) {
            return sim;
        }
        final LocationInfo ip = detectByIp();
        return ip != null ? ip : sim;
    }

    private static LocationInfo detectByIp() {
        if (!ipEnabled) {
            return null;
        }
        try {
            // Blocking network call that must not run on the main thread. Only a read timeout is
            // set. Any IO or JSON failure gives null. The system property "ipLookupUrl" points the
            // lookup at another host (tests use one on this machine).
            final URL url = new URL(System.getProperty("ipLookupUrl", "http://ip-api.com/json"));
            final URLConnection connection = url.openConnection();
            connection.setReadTimeout(5000);
            final String result = StreamUtils.readAll(connection.getInputStream());
            final JSONObject json = new JSONObject(result);
            final String countryCode = json.getString("countryCode");
            // The whole response text is kept as the fix's reply; a reply without countryCode
            // throws JSONException and gives null.
            return new LocationInfo(countryCode, CountrySource.IP, result);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    private static LocationInfo detectBySim(Context context) {
        if (!simEnabled) {
            return null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = telephonyManager.getSimCountryIso();
            // The SIM's country is taken as reliable when it is a two-letter code.
            if (simCountry != null && simCountry.length() == 2) {
                return new LocationInfo(simCountry, CountrySource.Sim, true);
            }

            // Otherwise the registered network's country is used and marked unreliable, except on
            // CDMA phones, where this step is skipped.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return new LocationInfo(networkCountry, CountrySource.Sim, false);
                }
            }
            return null;
        } catch (Exception e) {
            // A missing telephony service or any other failure just means no SIM answer.
            return null;
        }
    }

    private static LocationInfo detectByLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location lastKnownLocation = null;
            // A result of 0 is PackageManager.PERMISSION_GRANTED. GPS is tried only when fine
            // lookup is enabled and granted; the network provider follows as a fallback under the
            // coarse flag.
            if (fineEnabled && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                try {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (NullPointerException | SecurityException ignore) {
                    // An exception here ends the whole position lookup with null rather than
                    // falling back to the network provider.
                    return null;
                }
            }
            if (lastKnownLocation == null && coarseEnabled && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                try {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (NullPointerException | SecurityException ignore) {
                    return null;
                }
            }
            if (lastKnownLocation != null) {
                Address address = LocationProvider.reverseGeocode(lastKnownLocation, context);
                // A fix whose address has no country code yields nothing.
                if (address != null && address.getCountryCode() != null) {
                    return new LocationInfo(lastKnownLocation, address);
                }
            }
        }
        return null;
    }

    public static LocationInfo getCurrent() {
        return current;
    }

    public static CountryFixList detectAll(Context context) {
        // Unlike detect, every source is queried and each non-null result is added, in position,
        // SIM, IP order. This includes the blocking IP call, so this method must run off the main
        // thread.
        final CountryFixList list = new CountryFixList();
        LocationInfo result = detectByLocation(context);
        if (result != null) {
            list.add(result);
        }
        result = detectBySim(context);
        if (result != null) {
            list.add(result);
        }
        result = detectByIp();
        if (result != null) {
            list.add(result);
        }
        return list;
    }

    public static void setLocationPermissions(boolean coarse, boolean fine) {
        coarseEnabled = coarse;
        fineEnabled = fine;
    }

    public static void refreshAsync(Context context) {
        // No callback is given, so the only effect is the update of the stored fix.
        new LookupTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddressFound(Location location, Address address) {
        if (location != null && address != null && address.getCountryCode() != null) {
            current = new LocationInfo(location, address);
        }
    }

    public enum CountrySource {
        Position, Sim, IP
    }

    public interface DetectionCallback {
        void onResult(LocationInfo location);
    }

    private static class LookupTask extends AsyncTask<Object, Object, LocationInfo> {

        final Context appContext;
        final DetectionCallback callback;

        public LookupTask(Context context, DetectionCallback callback) {
            this.appContext = context.getApplicationContext();
            this.callback = callback;
        }

        @Override
        protected LocationInfo doInBackground(Object... objects) {
            return detect(appContext);
        }

        @Override
        protected void onPostExecute(LocationInfo location) {
            // Runs on the main thread; a null result leaves the previous fix in place, but the
            // callback is still told.
            if (location != null) {
                current = location;
                location.getCountryName();
            }
            if (callback != null) {
                callback.onResult(location);
            }
        }
    }
}
