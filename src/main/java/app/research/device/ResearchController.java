/*
 * Tracks one research device through the DeviceState lifecycle and reports events about it. Public
 * calls such as startInitialising, startScanning, stopIfNeeded and terminate only post a target
 * state. The inherited handler later applies that state if isValidTransition allows it, which
 * keeps the state moving forward in enum order. Posted events must pass canHandleNotification;
 * handleNotification may then record a StopReason and post Stopped before the event reaches
 * EventObservers. The class also holds the current filter settings, the ChannelState given when
 * scanning starts, and the stop reason that canReconnect consults.
 */
package app.research.device;

import android.content.Context;

import java.util.Iterator;

import app.channel.ChannelState;
import ru.ixrevia.transport.device.DeviceDescriptor;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class ResearchController extends ObservableDevice<ResearchController, StateObserver, EventObserver, DeviceState, ControllerEvent> {

    /**
     * Null when built with the allowStop constructor; stopIfNeeded then uses allowStop instead of
     * the connection's open state.
     */
    final DeviceDescriptor connection;
    /**
     * Starts as NoReason; handleNotification sets it, and nothing in this class clears it.
     */
    private StopReason stopReason = StopReason.NoReason;
    private Exception error;
    private FilterSettings filters = new FilterSettings();
    private ChannelState session;
    private final IDevice device;
    private volatile boolean allowStop;

    public ResearchController(DeviceDescriptor connection, IDevice device) {
        super(DeviceState.None);
        this.connection = connection;
        this.device = device;
        allowStop = true;
    }

    /**
     * With no connection, this flag alone decides whether stopIfNeeded may post Stopping.
     */
    public ResearchController(boolean allowStop, IDevice device) {
        super(DeviceState.None);
        this.connection = null;
        this.allowStop = allowStop;
        this.device = device;
    }

    public ResearchController addEventObserver(EventObserver observer) {
        super.addNotificationObserver(observer);
        return this;
    }

    public ResearchController addStateObserver(StateObserver observer) {
        super.addStatusObserver(observer);
        return this;
    }

    public IDevice getDevice() {
        return device;
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    public FilterSettings getFilters() {
        return filters;
    }

    public ChannelState getSession() {
        return session;
    }

    /**
     * True only when a stop reason has been recorded, the device reports itself available, and the
     * controller is not in Stopping, Terminating or Stopped. Recording a reason also posts
     * Stopped, and once that change is applied this returns false.
     */
    public boolean canReconnect(Context context) {
        return stopReason != StopReason.NoReason
                && device.isAvailable(context)
                && status != DeviceState.Stopping
                && status != DeviceState.Stopped
                && status != DeviceState.Terminating;
    }

    public boolean isScanning() {
        return status == DeviceState.Scanning;
    }

    /**
     * Scanning and the two shutdown states count as active. The throw after the switch is reached
     * only by a constant not listed here.
     */
    public boolean isActive() {
        switch (status) {
            case Initialising:
            case Initialised:
            case Stopped:
            case None:
                return false;
            case Scanning:
            case Stopping:
            case Terminating:
                return true;

        }
        throw new IllegalArgumentException("Not implemented for: " + status.name());
    }

    /**
     * Ordinals run from None at 0 to Stopped at 6, and a move must go to a strictly higher
     * ordinal, so repeats and backward steps are rejected. For example, Scanning (3) to Stopping
     * (4) passes, Stopping (4) to Terminating (5) is refused by the extra rule, and Stopping to
     * Stopped (6) passes.
     */
    @Override
    protected boolean isValidTransition(DeviceState nextStatus) {
        if(status.ordinal() >= nextStatus.ordinal()) return false;
        // Stopping cannot move on to Terminating
        return status != DeviceState.Stopping || nextStatus != DeviceState.Terminating;
    }

    /**
     * Called by the inherited handler when a posted status is applied. When Initialising is
     * refused, a Scanning controller posts DongleAlreadyScanning and a Stopped one posts
     * DongleStoppedScanning through onDongleStopped. Any other refusal only returns false.
     */
    protected boolean changeStatus(DeviceState newStatus) {
        boolean isStatusChanged = super.changeStatus(newStatus);
        // A repeated Initialising request reports the state the dongle is already in
        if (!isStatusChanged && newStatus == DeviceState.Initialising) {
            switch (status) {
                case Scanning:
                    sendNotification(ControllerEvent.DongleAlreadyScanning);
                    break;
                case Stopped:
                    onDongleStopped();
                    break;
            }
        }
        return isStatusChanged;
    }

    public void startInitialising() {
        sendStatus(DeviceState.Initialising);
    }

    public void markInitialised() {
        sendStatus(DeviceState.Initialised);
    }

    /**
     * The session is stored immediately, whether or not the Scanning transition is later accepted.
     */
    public void startScanning(ChannelState session) {
        this.session = session;
        sendStatus(DeviceState.Scanning);
    }

    /**
     * Needs a session from startScanning; without one the session is null and this throws
     * NullPointerException. The filter is set synchronously, and only the FiltersUpdated event is
     * posted.
     */
    public void updateFilters(FilterInfo info) {
        session.setFilter(info);
        sendNotification(ControllerEvent.FiltersUpdated);
    }

    /**
     * With a connection, Stopping is posted only while it is open; without one, only when
     * allowStop is set.
     */
    public void stopIfNeeded() {
        if (connection == null) {
            if (allowStop) sendStatus(DeviceState.Stopping);
            return;
        }
        if (connection.isOpen()) sendStatus(DeviceState.Stopping);
    }

    public void terminate() {
        sendStatus(DeviceState.Terminating);
    }

    /**
     * In None the settings are stored quietly. In Initialising, Initialised and Scanning they are
     * stored and UpdateFilterConfiguration is posted. In Stopping, Terminating and Stopped the
     * call is ignored and the old settings stay.
     */
    public void updateFilterConfig(FilterSettings filters) {
        switch (status) {
            case None:
                this.filters = filters;
                break;
            case Initialising:
            case Initialised:
            case Scanning:
                this.filters = filters;
                sendNotification(ControllerEvent.UpdateFilterConfiguration);
                break;
        }
    }

    /**
     * Restores the default filter settings.
     */
    public void reset() {
        this.filters = new FilterSettings();
    }

    public void setError(Exception error) {
        this.error = error;
    }

    /**
     * The new state passed on is the status field read at notification time, after changeStatus
     * has set it.
     */
    @Override
    protected void notifyStatusObservers(Iterator<StateObserver> iterator, DeviceState status, DeviceState newStatus) {
        while (iterator.hasNext()) iterator.next().onStateChanged(this, status, this.status);
    }

    /**
     * Drops DongleStoppedScanning while Initialising; every other event passes in every state.
     */
    @Override
    protected boolean canHandleNotification(ControllerEvent event) {
        return (this.status != DeviceState.Initialising || event != ControllerEvent.DongleStoppedScanning);
    }

    public void onDongleStopped() {
        sendNotification(ControllerEvent.DongleStoppedScanning);
    }

    /**
     * Runs under the lock before observers hear the event. The three connection events keep the
     * first reason recorded, while BadData and BadAccessCode overwrite it. For example,
     * DisconnectedWhileCommunicating followed by ShouldReconnectDevice leaves
     * DisconnectedWhileCommunicating. Each of these events posts Stopped, which observers see
     * after the event itself; other events change nothing here.
     */
    @Override
    protected void handleNotification(ControllerEvent event) {
        switch (event) {
            case DisconnectedWhileCommunicating:
            case ShouldReconnectDevice:
            case DongleStoppedScanning:
                if(stopReason == StopReason.NoReason) {
                    stopReason = StopReason.fromEvent(event);
                }
                sendStatus(DeviceState.Stopped);
                break;
            case BadData:
                stopReason = StopReason.fromEvent(event);
                sendStatus(DeviceState.Stopped);
                break;
            case BadAccessCode:
                stopReason = StopReason.BadAccessCode;
                sendStatus(DeviceState.Stopped);
                break;
        }
    }

    @Override
    protected void notifyNotificationObservers(Iterator<EventObserver> observers, DeviceState status, ControllerEvent event) {
        while (observers.hasNext()) {
            EventObserver observer = observers.next();
            observer.onEvent(this, event);
        }
    }

}
