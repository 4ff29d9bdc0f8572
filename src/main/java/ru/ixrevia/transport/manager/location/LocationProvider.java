/*
 * Keeps one shared instance that connects a Google Play services client to the fused location API
 * and turns each location update into an address by reverse geocoding on a new thread, then passes
 * both to the registered callbacks. initialize must be called with an Activity before getInstance
 * returns anything but null. The activity is held only while the client is not connected, so a
 * failed connection can show a resolution screen or error dialog, whose result returns through
 * onActivityResult under request code 1001. startUpdates records the request even before
 * connecting, and onConnected replays it.
 */
package ru.ixrevia.transport.manager.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.dongle.StringIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationProvider
    implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener
{
    /**
     * Starts as Uninitialised, becomes Initialised in onConnected, Suspended in
     * onConnectionSuspended, and Unavailable when the user cancels the resolution screen.
     */
    enum ConnectionState { Initialised, Unavailable, Uninitialised, Suspended }

    public interface LocationCallback
    {
       void onAddressFound(Location location, Address address);
    }

    /**
     * Asks Geocoder for at most one English result and returns the first. A null location, an
     * empty or null result list, or an IOException all give null. onLocationChanged calls it from
     * a worker thread.
     */
    public static Address reverseGeocode(Location location, Context context)
    {
        if (location == null) return null;
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        List<Address> addresses;
        try
        {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses != null && addresses.size() > 0)
            {
                return addresses.get(0);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    static LocationProvider instance;
    /**
     * The first call creates the instance and starts connecting. Later calls only swap in the new
     * activity while not connected, because once Initialised the activity is no longer used.
     */
    public static void initialize(Activity activity)
    {
        if (instance == null)
        {
            instance = new LocationProvider(activity);
        }
        else if (instance.state != ConnectionState.Initialised)
        {
            instance.activity = activity;
        }
    }

    public static LocationProvider getInstance()
    {

        return instance;
    }

    /**
     * The application context is kept for long-lived calls. LocationHolder.instance is always the
     * first registered listener.
     */
    protected LocationProvider(Activity activity)
    {
        context = activity.getApplicationContext();
        this.activity = activity;
        listeners.add(LocationHolder.instance);
        setupClient();
    }

    /**
     * Without an activity, onConnectionFailed returns at once, so no resolution UI is shown.
     */
    public static void detachActivity()
    {
        if (instance != null)
        {
            instance.activity = null;
        }
    }

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private final List<LocationCallback> listeners = new ArrayList<LocationCallback>();
    volatile ConnectionState state = ConnectionState.Uninitialised;
    Context context;
    Activity activity;
    /**
     * Stays true while a resolution screen or error dialog is pending, so repeated failures do not
     * open another. It is cleared in onActivityResult or when sending the resolution intent fails.
     */
    boolean resolving;
    /**
     * Remembers that updates were asked for, so onConnected can start them if the request came
     * before the connection.
     */
    boolean updateRequested;
    /**
     * Prevents this listener from being registered twice, and lets stopUpdates skip removal when
     * nothing was registered.
     */
    volatile boolean updating;

    protected void setupClient()
    {
        apiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
        apiClient.connect();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    public Location getLastLocation()
    {
        // Gives null when not connected or when coarse permission is missing. A SecurityException
        // also gives null if permission changes between the check and the call.
        if (state != ConnectionState.Initialised) return null;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }
        try
        {
            return LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1001 matches the request code passed in onConnectionFailed. OK reconnects unless a
        // connection is already in progress or made. Canceled shows a toast and marks the provider
        // Unavailable. Other result codes only clear resolving.
        if (requestCode == 1001)
        {
            resolving = false;
            if (resultCode == Activity.RESULT_OK)
            {
                if (!apiClient.isConnecting() && !apiClient.isConnected())
                {
                    apiClient.connect();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Toast.makeText(context, StringIds.pleaseInstallUpdatePlayServices, Toast.LENGTH_LONG).show();
                state = ConnectionState.Unavailable;
            }
        }
    }

    public boolean startUpdates()
    {
        Log.d("Location", "request start update location at status: " + state.name());
        updateRequested = true;
        // Returns false while not connected, but the request stays recorded. For example, called
        // while Uninitialised it returns false, and onConnected later calls it again and it
        // returns true.
        if (state != ConnectionState.Initialised) return false;
        if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (updating)
        {
            return true;
        }
        updating = true;
        try
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
        catch (SecurityException ex)
        {
            Log.e("dongleTransport", ex.getMessage(), ex);
        }
        return true;
    }

    public void stopUpdates()
    {
        Log.d("Location", "request stop update location at status: " + state.name());
        // Cleared first so a later onConnected does not restart updates. updating is reset even if
        // removal throws IllegalStateException.
        updateRequested = false;
        if (updating)
        {
            try
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            catch (IllegalStateException ex) {}
            updating = false;
        }
    }

    @Override public void onConnected(Bundle bundle)
    {
        state = ConnectionState.Initialised;
        // Once connected, no resolution UI is needed, so the activity reference is dropped.
        activity = null;
        if (updateRequested)
        {
            startUpdates();
        }
    }

    @Override public void onConnectionFailed(ConnectionResult result)
    {
        if (activity == null) return;
        if (resolving) return;
        // With a resolution, the screen is launched under 1001; if the intent cannot be sent, the
        // client simply tries to connect again. Otherwise an error dialog with the same request
        // code is shown.
        if (result.hasResolution())
        {
            try
            {
                resolving = true;
                if (activity != null)
                {
                    result.startResolutionForResult(activity, 1001);
                }
            }
            catch (IntentSender.SendIntentException e)
            {
                resolving = false;

                apiClient.connect();
            }
        }
        else
        {

            try
            {
                if (activity != null)
                {
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 1001);
                    if (errorDialog != null)
                    {
                        errorDialog.show();
                    }
                }
                resolving = true;
            }
            catch (Exception ex){}
        }
    }

    @Override public void onConnectionSuspended(int i)
    {
        // Until onConnected runs again, getLastLocation returns null and startUpdates returns
        // false.
        this.state = ConnectionState.Suspended;
        activity = null;
    }

    @Override public void onLocationChanged(final Location location)
    {
        Log.d("Location", "on location changed: " + location.toString());
        // Each update starts its own thread, and listeners are called on it. A location whose
        // address lacks a country code is not passed on.
        new Thread("location changed thread")
        {
            @Override public void run()
            {
                Address address = reverseGeocode(location, context);
                if (address != null && address.getCountryCode() != null)
                {
                    for (int i = 0; i < listeners.size(); i++)
                    {
                        listeners.get(i).onAddressFound(location, address);
                    }
                }
            }
        }.start();
    }
}
