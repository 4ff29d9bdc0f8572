/*
 * Adapts a DongleDevice: the stamp, stop, open-state, controller and device calls pass straight
 * through. It also follows the current research, moving its observer registration to each new one
 * and passing it to the dongle's applyFilter. When that research reaches any finishing or finished
 * state, it releases the research, clears the filter, and stops the dongle if it is open.
 */
package ru.ixrevia.ecgdongle.model.wrapper;

import app.channel.SessionState;
import app.dongle.DongleDevice;
import app.research.device.ObservableResearch;
import app.research.device.ResearchController;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;

import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.transport.device.DeviceListener;
import ru.ixrevia.transport.device.IDevice;

public class WrappedDevice implements ResearchObserver, DeviceListener {
    volatile ObservableResearch research;
    private final DongleDevice dongle;

    public WrappedDevice(DongleDevice dongle) {
        this.dongle = dongle;
    }

    @Override
    public long getStamp() {
        return dongle.getStamp();
    }

    public void stop(boolean wait) {
        dongle.stop(wait);
    }

    public boolean isOpen() {
        return dongle.isOpen();
    }

    public ResearchController getController() {
        return dongle.getController();
    }

    public IDevice getDevice() {
        return dongle.getDevice();
    }

    /**
     * Unregisters from the old research before registering with the new one. A null state just
     * clears it, and the filter is updated in either case.
     */
    @Override
    public void onStateChanged(ObservableResearch state) {
        if (research != null) {
            research.removeObserver(this);
        }

        this.research = state;

        if (research != null) {
            research.addObserver(this);
        }

        dongle.applyFilter(state);
    }

    public void onStatusChanged(ObservableResearch research, SessionState oldState, SessionState newState) {
        handleStateChange((ResearchPresenter) research, oldState, newState);
    }

    /**
     * All four end states are handled alike; any other state leaves the registration in place.
     */
    public void handleStateChange(ResearchPresenter device, SessionState oldState, SessionState newState) {
        switch (newState) {
            case Finishing:
            case Terminating:
            case Finished:
            case Terminated:
                device.removeObserver(this);
                research = null;
                dongle.applyFilter(null);

                if (dongle.isOpen()) {
                    // Passes false for the wait parameter, so the stop is not waited on.
                    dongle.stop(false);
                }

                break;
        }
    }

    public void onNotification(ObservableResearch research, ResearchNotification notification) {
        handleEvent((ResearchPresenter) research, notification);
    }

    public void handleEvent(ResearchPresenter device, ResearchNotification notification) {

    }
}
