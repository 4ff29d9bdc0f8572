/*
 * Runs the steps before a research start: an optional airplane-mode prompt, an optional location
 * request through the activity's connection manager, and then navigation. run() is entered again
 * from each prompt callback, and from ON_RESUME after the airplane-mode settings have been opened.
 * The constructor registers the task as a lifecycle observer; startResearch removes it, sets done
 * and notifies the host, and later run calls then do nothing.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.util.ActivityProvider;
import ru.ixrevia.ecgdongle.util.AirplaneModeHelper;
import ru.ixrevia.ecgdongle.ui.AirModePrompt;
import ru.ixrevia.transport.manager.location.LocationProvider;

public class StartResearchTask implements Runnable, LifecycleObserver {


    public interface ResearchTaskHost extends FragmentHost, ActivityProvider, LifecycleOwner {
        void onResearchFinished();
    }

    private final ResearchTaskHost callbacks;
    private final AirModePrompt hostHelper;
    private final AirplaneModeHelper airModeHelper;
    /**
     * Set by startResearch; after that, run returns at once.
     */
    private boolean done = false;
    /**
     * Set when the settings screen is opened and cleared at the start of each run.
     */
    private boolean waitingForResume = false;
    private boolean showDialog;
    private boolean askAirMode;
    private final StartScanningConfig scanConfig;

    public StartResearchTask(AirModePrompt hostHelper, ResearchTaskHost callbacks, boolean askAirMode, boolean showDialog,
                             StartScanningConfig scanConfig) {
        this.hostHelper = hostHelper;
        airModeHelper = hostHelper.airModeStore;
        this.callbacks = callbacks;
        this.askAirMode = askAirMode;
        this.showDialog = showDialog;
        this.scanConfig = scanConfig;
        registerLifecycleObserver();
    }


    // Continues the start sequence after returning from the airplane mode settings.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (waitingForResume) {
            run();
        }
    }


    /**
     * Saves neverAskForAirMode in the default shared preferences and clears askAirMode, so the
     * next run skips the prompt.
     */
    private void onAirModeEnabled() {
        PreferenceManager.getDefaultSharedPreferences(hostHelper.getContext())
                .edit().putBoolean("neverAskForAirMode", true).apply();
        askAirMode = false;
        run();
    }

    private void onAirModeDeclined() {
        askAirMode = false;
        run();
    }

    /**
     * The ON_RESUME handler calls run again once the user returns from settings.
     */
    private void waitForResume() {
        waitingForResume = true;
        airModeHelper.openAirplaneModeSettings();
    }

    /**
     * Both outcomes of the location dialog go on to startResearch.
     */
    private void onDialogChoice(boolean connect) {
        startResearch();
    }

    private void onDeviceReadyForStart() {
        LocationProvider.getInstance().startUpdates();
        startResearch();
    }

    /**
     * done is set and the observer removed before navigating, so a later resume cannot run the
     * sequence again. Supported devices navigate with the scan config; others go through
     * navigate(callbacks).
     */
    private void startResearch() {
        done = true;
        callbacks.getLifecycle().removeObserver(this);
        if (scanConfig.device.isSupported()) {
            PetNetConfig.instance.getNavigator().navigateToConfig(scanConfig, callbacks.getFragmentType());
        } else {
            PetNetConfig.instance.getNavigator().navigate(callbacks);
        }
        callbacks.onResearchFinished();
    }

    public void registerLifecycleObserver() {
        callbacks.getLifecycle().addObserver(this);
    }

    @Override
    public void run() {
        if (done) return;
        waitingForResume = false;
        // The prompt is shown only when the host asked for it, the helper says this device needs
        // it, and airplane mode is off.
        if (askAirMode && hostHelper.shouldAskAirMode(scanConfig.device) && !airModeHelper.isAirplaneModeOn()) {
            hostHelper.showAirModeWarning(this::waitForResume, this::onAirModeDeclined, this::onAirModeEnabled);
        } else {
            Activity activity = callbacks.getActivity();
            // Requires the host activity to be a MainActivityEcgStick. Without the dialog flag or
            // an attached activity, research starts at once.
            if (showDialog && activity != null) {
                ((MainActivityEcgStick) activity).getConnectionManager().requestLocation(this::onDeviceReadyForStart,
                        this::onDialogChoice);
            } else {
                startResearch();
            }
        }
    }
}
