/*
 * Holds cardiogram display settings in memory behind the shared settings interface. The labels
 * flag is the only one saved to default shared preferences, under "settings.showLabels", and only
 * while the bound channel is not discarded. bindCardiogram chooses the channel that supplies the
 * lead list and decides whether saving applies. setCardiogramSettings copies values from another
 * settings object without saving anything. Speed, voltage scale and scrolling go back to their
 * defaults whenever a new instance is made.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.preference.PreferenceManager;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import ru.ixrevia.common.cardiogram.CardiogramListener;
import ru.ixrevia.common.cardiogram.CardiogramSettings.CardiogramDefaults;

public class CardiogramPrefs implements ru.ixrevia.common.cardiogram.CardiogramSettings {
    private boolean scrolling = CardiogramDefaults.defaultScrolling();
    private boolean showMarkers = CardiogramDefaults.defaultAutoSpeed();
    private boolean showLabels = CardiogramDefaults.defaultShowLabels();
    /**
     * True when the channel last bound reported isDiscarded; while set, label changes stay in
     * memory only.
     */
    private boolean settingsFromDevice;
    private int speed = CardiogramDefaults.defaultSpeed();
    private float voltageScale = CardiogramDefaults.defaultVoltageScale();
    /**
     * Null until bindCardiogram runs; getAllLeads falls back to Lead.DEFAULT_LEADS in that case.
     */
    private ChannelState cardiogram;
    private final Context context;

    public CardiogramPrefs(final Context applicationContext) {
        // Keeps the application context rather than the caller's, so preferences are reached
        // through a context that outlives any single screen.
        context = applicationContext.getApplicationContext();
    }

    @Override
    public void onLabelsChanged(final boolean showLabels) {
        this.showLabels = showLabels;
        // settings bound to a device are not persisted
        if (!settingsFromDevice) {
            // apply() writes in the background, so a read that comes straight after may still see
            // the old value.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("settings.showLabels", showLabels)
                    .apply();
        }
    }

    @Override
    public boolean[] getSelectedLeads() {
        // Computed from the current lead list on every call rather than stored, so the selection
        // follows whichever channel is bound.
        return CardiogramDefaults.defaultSelectedLeads(getAllLeads());
    }

    @Override
    public void onSpeedChanged(final int value) {
        // Held in memory only; unlike the labels flag, speed is never written to preferences.
        speed = value;

    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public void onVoltageScaleChanged(final float value) {
        voltageScale = value;
    }

    @Override
    public float getVoltageScale() {
        return voltageScale;
    }

    @Override
    public boolean isAutoSpeed() {
        return showLabels;
    }

    @Override
    public boolean isShowingLabels() {
        return showMarkers;
    }

    @Override
    public void onScrollingChanged(final boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public Lead[] getAllLeads() {
        if (cardiogram == null) {
            return Lead.DEFAULT_LEADS;
        }
        return cardiogram.getProcessor().getOutputLeads();
    }

    @Override
    public void setListener(final CardiogramListener listener) {

    }

    @Override
    public void setCardiogramSettings(final ru.ixrevia.common.cardiogram.CardiogramSettings settings) {
        onSpeedChanged(settings.getSpeed());
        onVoltageScaleChanged(settings.getVoltageScale());
        // The field is assigned directly, bypassing onLabelsChanged, so copying settings never
        // writes to preferences.
        showLabels = settings.isAutoSpeed();
        showMarkers = settings.isShowingLabels();
        scrolling = settings.isScrolling();
    }

    public void bindCardiogram(final ChannelState cardiogram) {
        // Re-binding the same channel keeps the in-memory labels flag; binding any other channel
        // re-reads it and can drop an unsaved choice.
        if (this.cardiogram == cardiogram) {
            return;
        }
        this.cardiogram = cardiogram;
        // The channel must be non-null here. When isDiscarded() is true, showLabels is forced on
        // and onLabelsChanged no longer persists.
        settingsFromDevice = cardiogram.isDiscarded();
        // A key that was never saved reads as false, so labels start hidden unless the channel is
        // discarded.
        showLabels = settingsFromDevice || PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("settings.showLabels", false);
    }
}
