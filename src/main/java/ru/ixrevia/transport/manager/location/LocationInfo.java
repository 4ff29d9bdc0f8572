/*
 * One country fix: a lowercase country code with the time of the fix, whether it is reliable and
 * which source gave it. Position fixes also carry the raw position and address, and IP fixes the
 * service reply; all of it can be serialised to JSON.
 */
package ru.ixrevia.transport.manager.location;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    private final String countryCode;
    private final long fixTime;
    private final boolean reliable;
    LocationHolder.CountrySource method;
    Location location;
    Address address;
    String reply;

    public LocationInfo(String countryCode, LocationHolder.CountrySource source, boolean reliable) {
        // Lowercased under Locale.US so the result does not depend on the device's language; the
        // fix time is the moment of creation.
        this.countryCode = countryCode.toLowerCase(Locale.US);
        fixTime = System.currentTimeMillis();
        method = source;
        this.reliable = reliable;
    }

    public LocationInfo(String countryCode, LocationHolder.CountrySource source, String reply) {
        this.countryCode = countryCode.toLowerCase(Locale.US);
        method = source;
        this.reply = reply;
        fixTime = System.currentTimeMillis();
        // IP fixes are always marked reliable.
        reliable = true;
    }

    public LocationInfo(Location location, Address address) {
        countryCode = address.getCountryCode().toLowerCase(Locale.US);
        // Position fixes take their time from the location rather than the clock and are always
        // reliable.
        fixTime = location.getTime();
        reliable = true;
        method = LocationHolder.CountrySource.Position;
        this.location = location;
        this.address = address;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("countryCode", countryCode);
            json.put("fixTime", fixTime);
            json.put("reliable", reliable);
            // Optional parts appear only when set, so the keys differ by source.
            json.put("method", method.name());
            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }
            if (reply != null) {
                json.put("reply", reply);
            }
            if (address != null) {
                json.put("address", address.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The country's name in English, e.g. "de" gives "Germany".
     */
    public String getCountryName() {
        return new Locale("", countryCode).getDisplayCountry(Locale.US);
    }

    public LocationHolder.CountrySource getMethod() {
        return method;
    }

    /**
     * True when there is no address to compare with, or when the English name of the code equals
     * the address's country name. Otherwise it is false only when that name is just the code
     * again, which is what Locale gives back for a code it has no name for. Example: code "de"
     * with address name "Germany" returns true.
     */
    public boolean isConsistent() {
        if (countryCode == null) {
            return false;
        }
        try {
            final Locale locale = new Locale("", countryCode);
            if (address == null) {
                return true;
            }
            final String name = locale.getDisplayCountry(Locale.US);
            if (name.equals(address.getCountryName())) {
                return true;
            }
            return !countryCode.equalsIgnoreCase(name);
        } catch (Exception e) {
            // Any failure, such as building the locale, counts as inconsistent.
            Log.e("CountryFix", e.getMessage(), e);
            return false;
        }
    }

    public boolean isReliable() {
        return reliable;
    }
}
