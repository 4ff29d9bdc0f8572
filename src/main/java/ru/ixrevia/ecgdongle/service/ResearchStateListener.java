/*
 * Turns research session events into status-bar notifications. onSessionStarted subscribes this
 * object to the session's controller, clears the service notification and resets the one-shot
 * disconnect flag; onSessionStopped unsubscribes. StartedSaving starts a one-second Timer that
 * reports elapsed record time, and the timer is cancelled when the state leaves saving or
 * finishing. A disconnect, or a scanner stop for bad data or lost communication, shows a
 * disconnected notice at most once per session, and reaching Finished shows the scan notification
 * unless the controller is finishing.
 */
package ru.ixrevia.ecgdongle.service;

import android.content.Context;

import app.channel.SessionState;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;

import java.util.Timer;
import java.util.TimerTask;

import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.ecgdongle.model.ResearchSource;
import ru.ixrevia.ecgdongle.model.SessionListener;
import ru.ixrevia.ecgdongle.notification.NotificationController;

public class ResearchStateListener implements ResearchObserver, SessionListener {
    private final Context context;
    private final DongleResearchService service;

    /**
     * Null means no task is scheduled; StartedSaving creates it, and leaving the saving or
     * finishing state cancels it and sets it back to null.
     */
    private Timer timer;

    /**
     * Set once the disconnected notice is shown, so repeated stop events show it only once;
     * onSessionStarted clears it for the next session.
     */
    private boolean notified;

    public ResearchStateListener(DongleResearchService service) {
        this.context = service.getApplicationContext();
        this.service = service;
    }

    // Pushes the elapsed recording time (in seconds) to the notification once a second.
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            ResearchSource job = service.getController();
            if(job == null) return;

            // Reports only while a record exists and the controller is saving or finishing;
            // otherwise the tick does nothing and the timer keeps running.
            if (job.getRecord() != null && job.getController().getStatus().isSavingOrFinishing()) {
                // Integer division truncates, so a duration of 65400 ms is shown as 65.
                int i = (int) (job.getRecord().getDuration() / 1000);
                NotificationController.getInstance(context).updateProgress(i);
            }
        }
    }

    @Override
    public void onSessionStarted(ResearchSource source) {
        source.getController().addObserver(this);
        NotificationController.getInstance(context).clearService();
        notified = false;
    }

    @Override
    public void onSessionStopped(ResearchSource source) {
        if(source != null) source.getController().removeObserver(this);
    }

    private void handleStop(ResearchPresenter r) {
        // No notice is shown before a record exists.
        if (r.getDongleModel().getRecord() != null && !notified) {
            NotificationController.getInstance(context).showDisconnectedNotification();
            notified = true;
        }
    }

    public void handleEvent(ResearchPresenter dongle, ResearchNotification event) {
        switch (event) {
            case StartedSaving:
                NotificationController.getInstance(context).updateProgress(0);
                // A second StartedSaving while the timer is still set does not add another task.
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new ElapsedTimeTask(), 1000L, 1000L);
                }
                break;
            case DisconnectedBroadcast:
                handleStop(dongle);
                break;
            case DongleStoppedScanning:
                // Any other stop reason shows no notice.
                switch (dongle.getScanner().getStopReason()) {
                    case BadData:
                    case DisconnectedWhileCommunicating:
                        handleStop(dongle);
                        break;
                }
                break;
        }
    }

    public void handleStateChange(ResearchPresenter presenter, SessionState oldState, SessionState newState) {
        ResearchSource r = presenter.getDongleModel();

        // Cancels only on the change from saving or finishing to another state. The field is then
        // nulled, because a cancelled Timer cannot schedule again and the next StartedSaving must
        // create a new one.
        if (oldState.isSavingOrFinishing() && !newState.isSavingOrFinishing()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        switch (newState) {
            case Finished:
                // Uses service.request, so a request must already be set when the session reaches
                // Finished.
                if (!r.getController().getFinishing()) {
                    NotificationController.getInstance(context).showScanNotification(r.getRecord(), (service.request.getConfig()));
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(ObservableResearch o, SessionState oldState, SessionState newState) {
        // Assumes every observed research is a ResearchPresenter; any other type throws
        // ClassCastException here and in onNotification.
        ResearchPresenter r = (ResearchPresenter) o;
        handleStateChange(r, oldState, newState);
    }

    @Override
    public void onNotification(ObservableResearch o, ResearchNotification event) {
        ResearchPresenter r = (ResearchPresenter) o;
        handleEvent(r, event);
    }
}
