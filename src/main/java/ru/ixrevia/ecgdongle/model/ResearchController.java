/*
 * Drives one recording session between a device and a ResearchPresenter. The controller observes
 * the presenter: DongleStartedScanning creates a RecordingSession, ResetResearch clears the
 * duration limits, and the Finished state can open the research page. Signal chunks arrive through
 * attachListener and are passed to the session. After markSaving, the next chunk starts the record
 * and fixes the sample indices at which the minimum- and maximum-duration notifications fire. Call
 * order matters: chunks are ignored until a session exists, and setMode supplies the data listener
 * that later sessions use.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.research.device.Attachable;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.FloatSignal;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.recording.RecordingSession;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.service.ScanRequest;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.DeviceListener;
import ru.ixrevia.transport.device.IDevice;

public class ResearchController implements ResearchObserver, Attachable, ResearchSource {
    /**
     * Each instance takes the next value of the static counter, starting at 0.
     */
    private final int sessionId = instanceCount++;
    private final DeviceListener device;
    final Context context;
    private final ResearchPresenter presenter;
    private final ScanRequest scanRequest;
    private static int instanceCount;
    ChannelState cardiogram;
    RecordingSession session;
    /**
     * Set by markSaving and consumed by the next chunk in attachListener; volatile because the two
     * may run on different threads.
     */
    volatile boolean saving;
    private volatile int currentSample;
    private int startSample;
    private int msPerSample;
    /**
     * Integer.MAX_VALUE means no limit is active; startSaving sets real indices and ResetResearch
     * restores this value.
     */
    int minSample = Integer.MAX_VALUE;
    int maxSample = Integer.MAX_VALUE;
    // milliseconds
    private int maxDuration = 600000;
    private boolean minDurationReached = false;
    RecordingSession.DataListener dataListener;

    public ResearchController(final Context context, final DeviceListener device,
                              final ScanRequest service)
    {
        this.device = device;
        this.context = context;
        this.scanRequest = service;
        presenter = new ResearchPresenter(this, this, device);
        // The observer is registered before any status is sent, so the Showing status below
        // reaches onStatusChanged.
        presenter.addObserver(this);
        presenter.setData(PetNetConfig.instance.getRateRange());
        device.onStateChanged(presenter);
        if (device.getController().isScanning()) {
            presenter.sendStatus(SessionState.Showing);
        }
    }

    @Override
    public ResearchPresenter getController() {
        return presenter;
    }

    @Override
    public Research getRecord() {
        return session == null ? null : session.getRecord();
    }

    @Override
    public void attachListener(final CombinedSignal signal) {
        // Updated even with no session, so getElapsedValue follows the latest chunk.
        currentSample = signal.getIndex();
        if (session == null) {
            return;
        }
        if (saving) {
            // The record is started before handleChunk, so this chunk is handled with the record
            // already begun.
            startSaving(signal);
        }
        session.handleChunk(signal);
        // countdown to min. duration
        if (signal.getIndex() >= minSample && !minDurationReached) {
            minDurationReached = true;
            presenter.sendNotification(ResearchNotification.GotMinDuration);
        }
        // max. duration reached
        if (signal.getIndex() >= maxSample) {
            // Unlike the minimum, this has no once-only flag, so every chunk at or past maxSample
            // sends it again.
            presenter.sendNotification(ResearchNotification.GotMaxDuration);
        }
    }

    void startSaving(final FloatSignal signal) {
        session.startRecord(signal);
        // Cleared here so only the first chunk after markSaving starts a record.
        saving = false;
        startSample = signal.getIndex();
        // Indices count chunks, so the interval is the first lead's chunk length in ms; zero would
        // make the divisions below throw. Example: at 100 ms per chunk, 600000 ms gives maxSample =
        // startSample + 6000.
        msPerSample = cardiogram.getLeads()[0].getTotalSize();
        minDurationReached = false;
        // Integer division truncates; for example, a 30000 ms minimum at 100 ms per chunk gives
        // startSample + 300.
        minSample = startSample + PetNetConfig.instance.getMinDuration() / msPerSample;
        maxSample = startSample + maxDuration / msPerSample;
        presenter.sendNotification(ResearchNotification.StartedSaving);
    }

    public ChannelState getCardiogram() {
        return cardiogram;
    }

    public DeviceListener getDevice() {
        return device;
    }

    public RecordingSession getDataSession() {
        return session;
    }

    @Override
    public void onStatusChanged(final ObservableResearch research,
                                final SessionState oldState,
                                final SessionState newState) {
        onPhaseChanged((ResearchPresenter) research, oldState, newState);
    }

    @Override
    public void onNotification(final ObservableResearch research, final ResearchNotification notification) {
        onStateChanged((ResearchPresenter) research, notification);
    }

    public int getElapsedValue() {
        // Milliseconds recorded so far; for example, 50 chunks after the start at 100 ms each
        // gives 5000. It stays 0 before the first startSaving because msPerSample is still 0.
        return (currentSample - startSample) * msPerSample;
    }

    public ScanRequest getService() {
        return scanRequest;
    }

    public boolean isFakeDevice() {
        return device.getController().getDevice() instanceof IFakeDevice;
    }

    public boolean isMinDurationReached() {
        return minDurationReached;
    }

    public boolean isDataReady() {
        return session != null && session.isConnected();
    }

    public void onStateChanged(final ResearchPresenter source,
                               final ResearchNotification notification) {
        switch (notification) {
            case DongleStartedScanning:
                minDurationReached = false;
                cardiogram = source.getDongle();
                // Each scan start replaces the session and passes in the listener most recently
                // given to setMode.
                session = new RecordingSession(context, cardiogram, dataListener, source);
                final IDevice iDevice = device.getDevice();
                // Only an explicit Boolean.FALSE stops the device; a null answer lets scanning go
                // on.
                if (PetNetConfig.instance.isDeviceSupported(iDevice) == Boolean.FALSE) {
                    source.sendNotification(ResearchNotification.IncompatibleDevice);
                    device.stop(false);
                }
                break;
            case ResetResearch:
                maxSample = Integer.MAX_VALUE;
                minSample = Integer.MAX_VALUE;
                minDurationReached = false;
                // Needs a session from an earlier DongleStartedScanning; with none, this throws a
                // NullPointerException.
                session.closeRecord();
                break;
            default:
                break;
        }
    }

    public void onPhaseChanged(final ResearchPresenter source, final SessionState oldPhase,
                               final SessionState newPhase) {
        switch (newPhase) {
            case Finished:
                // The research page is opened only when the minimum duration was reached, the
                // record is longer than the configured minimum, and it holds at least one event.
                if (minDurationReached && session != null) {
                    // session.getRecord() must return non-null here, since its duration and events
                    // are read right after.
                    final Research research = session.getRecord();
                    final AppConfig config = PetNetConfig.instance;
                    if (research.getDuration() > config.getMinDuration()
                            && research.getEvents().size() > 0) {
                        config.getNavigator().navigateToResearch(research, scanRequest.getConfig());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stored for sessions created later and also applied to the current one if it exists.
     */
    public void setMode(final RecordingSession.DataListener dataListener) {
        this.dataListener = dataListener;
        if (session != null) {
            session.setListener(dataListener);
        }
    }

    public void initialise() {
        presenter.sendStatus(SessionState.Initialising);
    }

    public void markSaving() {
        saving = true;
    }

    public void stopScanning() {
        // The device is stopped before the presenter is terminated.
        device.stop(true);
        presenter.terminate();
    }
}
