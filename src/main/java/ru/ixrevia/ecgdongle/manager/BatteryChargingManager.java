/*
 * Tracks whether the phone is on external power and passes changes on to listeners through a
 * lazily created singleton. The first addListener registers this receiver for power connect and
 * disconnect broadcasts, and reads the sticky battery-changed intent to set the starting plug
 * state. Removing the last listener schedules an unregister half a second later, and that
 * unregister only happens if no listener was added in the meantime. onReceive updates the shared
 * flag and notifies listeners only when the flag actually flips.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;

/**
 * Monitor smartphone power plugging state by system broadcast
 *
 * @see #getInstance()
 * @see #addListener(PowerListener)
 * @see #removeListener(PowerListener)
 */
public class BatteryChargingManager extends BroadcastReceiver {

    private static BatteryChargingManager sInstance;

    private final List<PowerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler();

    private boolean registered;
    private boolean pluggedIn;

    public static BatteryChargingManager getInstance() {
        if (sInstance == null) {
            synchronized (BatteryChargingManager.class) {
                if (sInstance == null) {
                    sInstance = new BatteryChargingManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs from the delayed post; the registered check stops a second unregister when several
     * removals each posted this.
     */
    private void unregisterIfUnused() {
        if (registered && listeners.size() == 0)
            unregister();
    }

    private void register() {
        final Context c = TheApplicationEcgDongle.getAppContext();
        final IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_POWER_CONNECTED);
        filters.addAction(Intent.ACTION_POWER_DISCONNECTED);
        c.registerReceiver(this, filters);
        // Registering a null receiver for the sticky battery-changed broadcast returns its last
        // intent without subscribing, which gives the plug state at registration time.
        Intent currentState = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (currentState != null) {
            int plugState = currentState.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as plugged in; any other value, such as -1 when the extra is
            // absent, gives false.
            pluggedIn = plugState == BatteryManager.BATTERY_PLUGGED_AC || plugState == BatteryManager.BATTERY_PLUGGED_USB;
        }
        registered = true;
    }

    private void unregister() {
        final Context c = TheApplicationEcgDongle.getAppContext();
        c.unregisterReceiver(this);
        registered = false;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    /**
     * Add change listener and notify it about current plug state immediately
     *
     * To avoid memory leaks don't forget to #removeListener(PowerListener)!!!
     */
    public void addListener(PowerListener l) {
        // A listener that is already present is ignored, so it gets the immediate callback only
        // once.
        if (!listeners.contains(l)){
            listeners.add(l);
            if (!registered)
                register();
            l.onPowerChanged(pluggedIn);
        }
    }

    /**
     * Remove change listener, if Manager doesn't have any listeners - it will unregister broadcast receiver
     */
    public void removeListener(PowerListener l) {
        listeners.remove(l);
        // Unregistering is delayed by 500 ms and checked again in unregisterIfUnused, so a remove
        // quickly followed by an add keeps the receiver registered.
        if (registered && listeners.size() == 0)
            handler.postDelayed(this::unregisterIfUnused, 500); // removing listeners rapidly
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Keeps the previous value so that listeners hear only real transitions; a repeated
        // connect broadcast notifies nobody.
        boolean pIn = pluggedIn;
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            pluggedIn = true;
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            pluggedIn = false;
        }
        if (pIn != pluggedIn) {
            for (PowerListener listener : listeners)
                listener.onPowerChanged(pluggedIn);
        }
    }


    public interface PowerListener {
        void onPowerChanged(boolean pluggedIn);
    }
}
