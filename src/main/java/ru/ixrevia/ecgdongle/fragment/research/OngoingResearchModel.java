/*
 * Runs the screen model of an ongoing ECG research session. It holds the scan configuration and
 * the current ResearchController with its ResearchPresenter, and feeds session data into the
 * attached OngoingResearchView. The service connection delivers each new controller through
 * onJobChanged. That call stores it via setSession, installs the ResearchDataListener as the
 * session mode and, once the presenter has a dongle, calls startResearch to build the stream
 * buffer and bind it to the view. Tooltip hints are tracked in memory in shownHints, and for hints
 * 1, 2 and 5 also through default shared-preference flags written by onHintDismissed. attachView
 * is expected to precede onJobChanged and startResearch, which use researchView without a null
 * check.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Arrays;

import app.channel.ChannelState;
import app.research.device.ResearchNotification;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.PermissionDialogs;
import ru.ixrevia.ecgdongle.model.CardiogramPrefs;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.recording.RecordingSession;
import ru.ixrevia.ecgdongle.service.JobCallback;
import ru.ixrevia.ecgdongle.service.ScanRequest;
import ru.ixrevia.ecgdongle.status.DongleMonitor;
import ru.ixrevia.ecgdongle.status.Tooltip;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterSettings;

public class OngoingResearchModel implements LifecycleObserver, JobCallback {
    protected final ResearchFragment view;
    protected ResearchController researchSession;
    private Context context;
    private ResearchPresenter recording;
    private final StartScanningConfig scanConfig;
    /**
     * Fixed at construction: true only when a device is configured and its type is
     * DeviceType.Virtual.
     */
    private final boolean virtualDevice;
    private Activity activity;

    private CardiogramPrefs settings;
    private OngoingResearchView researchView;
    private LifecycleOwner lifecycleOwner;
    private final ResearchServiceConnection serviceConnection;
    private final DongleMonitor resultsHolder = new DongleMonitor();
    private final ResearchDataListener dataListener = new ResearchDataListener(this);

    /**
     * One flag per hint index 0 to 5; an index of 6 or more would throw
     * ArrayIndexOutOfBoundsException in markHintShown and shouldShowHint.
     */
    boolean[] shownHints = new boolean[6];

    public OngoingResearchModel(ResearchFragment view, StartScanningConfig scanConfig, ResearchServiceConnection serviceConnection) {
        this.view = view;
        context = view.getContext();
        this.scanConfig = scanConfig;
        // The fragment may not be attached yet, leaving context null; settings then stays null
        // until getOrCreateSettings, and shouldShowHint retries the context lookup later.
        if (context != null) {
            context = view.getContext().getApplicationContext();
            settings = new CardiogramPrefs(context);
        }
        this.serviceConnection = serviceConnection;
        if (this.scanConfig.device != null) {
            if (this.scanConfig.device.isSerial()) {
                // Serial devices never show hints, because -1 marks every slot as shown.
                markHintShown(-1);
            }
            virtualDevice = this.scanConfig.device.getType() == DeviceType.Virtual;
        } else {
            virtualDevice = false;
        }

        // The monitor is started against the guest profile; ResearchDataListener.onEvent later
        // pushes estimate stats into it.
        final Profile currentProfile = ProfileManager.getInstance(context).getGuestProfile();
        resultsHolder.startScan(context, currentProfile);
    }


    // Style 0 is a regular tooltip, style 1 an accented one.
    private Tooltip.TooltipParams createHint(int which, int apply, int resource, boolean arrowUp) {
        switch (which) {
            case 0:
                return new Tooltip.TooltipParams(apply, resource, R.color.mainColor_minus400, R.drawable.btn_tooltip, true, arrowUp);
            case 1:
                return new Tooltip.TooltipParams(apply, resource, R.color.accentColor200, R.drawable.btn_white_accented, false, arrowUp);
            default:
                // Any other style yields null, which hintFor returns unchanged.
                return null;
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onFragmentStart() {
        // Runs only after bindLifecycle registered this observer, and does nothing until
        // startResearch has created a stream buffer and a view is attached.
        if (dataListener.getSession() == null || researchView == null) {
            return;
        }

        researchView.alignSettingsButton();
    }

    public void attachView(OngoingResearchView researchView) {
        this.researchView = researchView;
        // Halting is enabled only for a configured, non-serial device; a null device disables it.
        this.researchView.setHaltEnabled(scanConfig.device != null && !scanConfig.device.isSerial());
        // If a buffer already exists, the newly attached view gets that same buffer, and the prefs
        // are bound to the buffer's owner channel.
        if (dataListener.getSession() != null) {
            if (settings != null) {
                settings.bindCardiogram(dataListener.getSession().getOwner());
            }
            researchView.setResearchDataProcessor(dataListener.getSession());
        }
    }

    public void showHintIfNeeded(int what) {
        if (researchView == null || researchView.isGraphicsIdle()) {
            return;
        }
        if (!PetNetConfig.instance.isAllowed()) {
            return;
        }

        if (shouldShowHint(what)) {
            researchView.showTooltip(hintFor(what));
        }

        // Marking happens even when shouldShowHint said no, so each index is considered at most
        // once per model; a hint suppressed by a saved preference is marked too.
        markHintShown(what);
    }

    public Tooltip.TooltipParams hintFor(int what) {
        // Indexes 1, 2 and 5 use the regular style and 3 and 4 the accented one; 5 is the only
        // hint with arrowUp false. The hint index is passed as the apply argument, and 0 or
        // unknown indexes give null.
        switch (what) {
            case 1:
                return createHint(0, what, R.string.saveDongleResearchHint, true);
            case 2:
                return createHint(0, what, R.string.finishResearchHint, true);
            case 3:
                return createHint(1, what, R.string.stableHighStressHint, true);
            case 4:
                return createHint(1, what, R.string.saveDongleResearchHighStressHint, true);
            case 5:
                return createHint(0, what, R.string.previewPopupMessage, false);
            default:
                return null;
        }
    }

    // A negative index marks every hint as shown.
    public void markHintShown(int what) {
        if (what < 0) {
            Arrays.fill(shownHints, true);
        } else {
            shownHints[what] = true;
        }
    }

    @Override
    public void onJobChanged(ResearchController task) {
        // setSession must come first, because it sets recording, which is read just below; this
        // method expects a non-null task and an attached view.
        setSession(task);
        view.bindResearch(task);
        task.setMode(dataListener);
        researchView.bindResearch(task);
        // Research starts only once the presenter already has a dongle.
        if (recording.getDongle() != null) {
            startResearch();
        }
    }

    public IDevice getDevice() {
        return scanConfig.device;
    }

    public CardiogramPrefs getOrCreateSettings(Context context) {
        // Prefs are created lazily with the caller's context when construction had none. Creation
        // then applies the scrolling preference at once: when not scrolling, the data session is
        // paused.
        if (settings == null) {
            settings = new CardiogramPrefs(context);
            if (researchSession != null) {
                RecordingSession recordingSession = researchSession.getDataSession();
                if (recordingSession != null) {
                    recordingSession.setPaused(!settings.isScrolling());
                }
            }
        }

        return settings;
    }

    public Research getResearchData() {
        if (researchSession == null) {
            return null;
        }

        // A record is returned only once data is ready; before that, or with no session, the
        // result is null.
        if (researchSession.isDataReady()) {
            return researchSession.getRecord();
        }

        return null;
    }

    public DongleMonitor getResultsHolder() {
        return resultsHolder;
    }

    public boolean isVirtual() {
        return virtualDevice;
    }

    public boolean isDevicePaired() {
        // Needs a resolved context, a configured device, and that device's permission check to
        // pass.
        return context != null && scanConfig.device != null && scanConfig.device.isPermitted(context);
    }

    public boolean isSessionActive() {
        return researchSession != null && researchSession.isDataReady();
    }

    boolean shouldShowHint(int what) {
        if (shownHints[what]) {
            return false;
        }
        // Resolves the context lazily and keeps the application context, so later calls skip this
        // step.
        if (context == null) {
            context = view.getContext();
            if (context == null) {
                return false;
            } else {
                context = context.getApplicationContext();
            }
        }
        // Only hints 1, 2 and 5 have a persistent opt-out; for example shouldShowHint(3) returns
        // true whenever shownHints[3] is still false.
        switch (what) {
            case 1:
                return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dongle.dontShowTooltip1", false);
            case 2:
                return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dongle.dontShowTooltip2", false);
            case 5:
                return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dongle.dontShowTooltipPreview", false);
        }
        return true;
    }


    /**
     * Hands the presenter back to the view; ResearchServiceConnection.unbind calls this before it
     * reattaches and unbinds the service.
     */
    public void stopRecording() {
        if (this.recording != null) {
            researchView.attachResearch(recording);
        }
    }

    public void setFilter(FilterSettings settings) {
        if (recording != null) {
            recording.setFilter(settings);
        }
    }

    public void startResearch() {
        Log.d("ecgDongleX", "on research started");
        // Reuses the listener's buffer when the presenter's channel is unchanged, otherwise
        // creates a new one; recording must be non-null here.
        dataListener.startSession(this.recording);
        if (settings != null) {
            settings.bindCardiogram(recording.getDongle());
        }
        researchView.bindResearchData(recording, dataListener.getSession());

        if (settings != null && researchSession != null) {
            ChannelState dongle = researchSession.getController().getDongle();
            settings.bindCardiogram(dongle);
            RecordingSession recordingSession = researchSession.getDataSession();
            if (recordingSession != null) {
                recordingSession.setPaused(!settings.isScrolling());
            }
        }

        // The buffer's latency is seeded from the data session's pending count; for example, 3
        // pending items give a latency of 3.
        if (researchSession != null && researchSession.getDataSession() != null && dataListener.getSession() != null) {
            int latency = researchSession.getDataSession().getPendingCount();
            dataListener.getSession().setLatency(latency);
        }
    }

    public void setExpectingData(boolean expectingData) {
        // false pauses the data session; true resumes it and also notifies the presenter to expect
        // a presentation delay.
        boolean paused = !expectingData;
        if (researchSession != null && researchSession.getDataSession() != null) {
            researchSession.getDataSession().setPaused(paused);
        }

        if (expectingData && recording != null) {
            recording.sendNotification(ResearchNotification.ExpectPresentationDataDelay);
        }
    }

    public void onRecordButtonClicked() {
        // Ignored with no session, no device, or a serial device, matching the halt-button rule in
        // attachView.
        if (researchSession == null || scanConfig.device == null || scanConfig.device.isSerial()) {
            return;
        }

        // Pressing record counts as having seen hint 1, the save hint.
        markHintShown(1);
        if (researchSession.isDataReady()) {
            // With data ready, reaching the minimum duration finishes and covers the screen;
            // otherwise the research is reset. Without data, saving starts only when the
            // storage-permission dialog call returns true.
            if (researchSession.isMinDurationReached()) {
                recording.finish(true);
                researchView.showCover();
            } else {
                recording.sendNotification(ResearchNotification.ResetResearch);
            }
        } else if (PermissionDialogs.showPermissionDialog(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            researchSession.markSaving();
            researchView.applyTimeAnimations();
        }
    }

    public void onHintDismissed(Tooltip.TooltipParams params, boolean dontShowAgain) {
        if (context == null) {
            return;
        }
        // anchorIds 1, 2 and 5 map to the same preference keys that shouldShowHint reads; other
        // ids are not persisted.
        if (dontShowAgain) {
            switch (params.anchorId) {
                case 1:
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dongle.dontShowTooltip1", true).apply();
                    break;
                case 2:
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dongle.dontShowTooltip2", true).apply();
                    break;
                case 5:
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dongle.dontShowTooltipPreview", true).apply();
                    break;
            }
        }
    }

    /**
     * Each call builds a new request from the fixed scan config with the flag false.
     */
    public ScanRequest createSessionTask() {
        return new ScanRequest(scanConfig, false);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSession(ResearchController session) {
        researchSession = session;
        // A null session clears both the controller and the presenter; a non-null one gets the
        // scrolling pause state if prefs already exist.
        recording = session == null ? null : session.getController();
        if (settings != null && session != null) {
            RecordingSession recordingSession = session.getDataSession();
            if (recordingSession != null) {
                recordingSession.setPaused(!settings.isScrolling());
            }
        }
    }

    public void bindLifecycle(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        // Registration is what lets onFragmentStart receive ON_START.
        lifecycleOwner.getLifecycle().addObserver(this);
    }
}
