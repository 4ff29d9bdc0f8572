/*
 * Runs one research session between the device controller and the observable session state. The
 * constructor registers it as state and event observer on the controller taken from the
 * DeviceListener. onStateChanged and onEvent turn controller changes into ResearchNotification
 * values. onNotification reacts to those notifications by moving the SessionState and stopping or
 * terminating the controller. The isStatusChangeAllowed override refuses to re-enter Finishing or
 * Terminating once the session is ending, and onStatusChanged unregisters from the controller on
 * those two states. The remaining fields hold session data such as duration, rate range, observer
 * and filter settings.
 */
package ru.ixrevia.common.research;

import android.content.Context;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.dongle.signal.CombinedSignal;
import app.research.device.Attachable;
import app.research.device.ControllerEvent;
import app.research.device.DeviceState;
import app.research.device.EventObserver;
import app.research.device.ObservableResearch;
import app.research.device.ResearchController;
import app.research.device.ResearchNotification;
import app.research.device.StateObserver;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.rhythm.estimate.RateRange;
import ru.ixrevia.ecgdongle.model.ResearchSource;
import ru.ixrevia.transport.device.DeviceListener;
import ru.ixrevia.transport.filter.FilterSettings;

public class ResearchPresenter extends ObservableResearch implements StateObserver, EventObserver {


	private final ResearchController scanner;
	private final DeviceListener device;
	private final ResearchSource dongleModel;
	private final Attachable eventSink;
	/**
	 * Null until the controller reports Scanning or DongleAlreadyScanning, then holds the
	 * controller's session.
	 */
	private volatile ChannelState dongle;
	private volatile long duration;
	/**
	 * Holds the isComplete argument of the last finish call; it is not the same as the status
	 * being Finishing.
	 */
	private boolean finishing;
	private Research observer;
	/**
	 * Set by GotMinDuration and cleared by ResetResearch.
	 */
	private boolean minDurationReached;

	private RateRange dataBuffer = new RateRange();
	/**
	 * Remembered so a view that attaches later can be told the current delay state.
	 */
	private volatile boolean dataDelayActive = false;

	public ResearchPresenter(final Attachable eventSink, final ResearchSource dongleModel, final DeviceListener device) {
		this.dongleModel = dongleModel;
		this.device = device;
		this.scanner = device.getController();
		// Observing starts in the constructor, so controller changes are seen at once; the
		// observer is removed on Finishing or Terminating.
		scanner.addStateObserver(this).addEventObserver(this);
		this.eventSink = eventSink;
	}

	public ChannelState getDongle() {
		return dongle;
	}

	public boolean isBluetoothEnabled(Context view) {
		return scanner.canReconnect(view);
	}

	public boolean getMinDurationReached() {
		return minDurationReached;
	}

	public boolean getFinishing() {
		return finishing;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setData(RateRange dataBuffer) {
		this.dataBuffer = dataBuffer;
	}

	public void setObserver(final Research observer) {
		this.observer = observer;
	}

	public void terminate() {
		sendStatus(SessionState.Terminating);
	}

	public void setFilter(FilterSettings filter) {
		scanner.updateFilterConfig(filter);
	}

	@Override
	public void attachListener(final CombinedSignal signal) {
		eventSink.attachListener(signal);
	}

	@Override
	protected void onNotification(ResearchNotification notification) {
		switch (notification) {
			case GotMaxDuration:
				// Reaching the maximum duration ends the session with finishing left false.
				finish(false);
				break;
			case DisconnectedBroadcast:
				// Ignored once the session is Finishing, so a disconnect after a normal finish
				// does not terminate the controller.
				if (status != SessionState.Finishing) {
					scanner.terminate();
					finish(false);
				}
				break;
			case DongleStoppedScanning:
				if (status != SessionState.Finishing) {
					scanner.terminate();
					finish(false);
				}
				break;
			case DongleStartedScanning:
				sendStatus(SessionState.Showing);
				break;
			case ResearchStored:
				// The next status depends on why the research was stored: Saving returns to
				// Showing, Finishing becomes Finished, Terminating becomes Terminated, and
				// Terminated stays as it is.
				switch (status) {
					case Finishing:
						sendStatus(SessionState.Finished);
						break;
					case Saving:
						sendStatus(SessionState.Showing);
						break;
					case Terminating:
						sendStatus(SessionState.Terminated);
						break;
					case Terminated:
						break;
					default:
						// Any other status is unexpected here and is only reported; the status
						// stays the same.
						CrashReporter.report(new IllegalStateException("don't know what to do with ResearchStored event in status " + status.name()));
				}
				break;
			case ResearchFragmentStopped:
			case ResearchServiceAbandoned:
				// Terminate only if the research is incomplete or the device is emulated (the demo);
				// otherwise it keeps running without a fragment.
				if (!isComplete() || scanner.getDevice().isEmulated()) {
					scanner.stopIfNeeded();
					terminate();
				}
				break;
			case GotMinDuration:
				minDurationReached = true;
				break;
			case ResetResearch:
				minDurationReached = false;
				break;
			case StartedSaving:
				sendStatus(SessionState.Saving);
				break;
			case ExpectPresentationDataDelay:
			case PresentationDataDelayStarted:
				// Both notifications set the same flag, whether the delay is expected or has
				// started.
				dataDelayActive = true;
				break;
			case DataDelayFinished:
				dataDelayActive = false;
				break;
			case AttachedToView:
				// Replays the delay state to a newly attached view; for example, a delay that
				// began before the attach makes the view receive ExpectPresentationDataDelay.
				sendNotification(dataDelayActive ? ResearchNotification.ExpectPresentationDataDelay : ResearchNotification.DataDelayFinished);
				break;
			case ChargerPluggedIn:
				terminate();
				break;
		}
	}

	@Override
	public void onStateChanged(ResearchController sender, DeviceState oldState, DeviceState newState) {
		switch (newState) {
			case Stopped:
				sendNotification(ResearchNotification.DongleStoppedScanning);
				break;
			case Scanning:
				// The session is stored before the notification, so handlers of
				// DongleStartedScanning can read getDongle.
				dongle = sender.getSession();
				sendNotification(ResearchNotification.DongleStartedScanning);
				break;
		}
	}

	@Override
	public void onEvent(ResearchController sender, ControllerEvent event) {
		switch (event) {
			case DongleAlreadyScanning:
				// Same as the Scanning state change, for a controller that was already scanning
				// when observed.
				dongle = sender.getSession();
				sendNotification(ResearchNotification.DongleStartedScanning);
				break;
		}
	}

	@Override
	protected boolean isStatusChangeAllowed(SessionState newStatus) {
		switch (newStatus) {
			case Finishing:
			case Terminating:
				// A request for Finishing or Terminating is refused while the session is already
				// ending; otherwise it falls through to the default rule. For example, Finishing
				// from Showing is allowed, but Finishing from Terminating is not.
				switch (status) {
					case Finished:
					case Finishing:
					case Terminating:
					case Terminated:
						return false;
				}
			default:
				// Any other change is allowed only when it differs from the current status, so
				// repeating a status does nothing.
				return newStatus != status;
		}
	}

	@Override
	public void sendNotification(ResearchNotification notification) {
		super.sendNotification(notification);
	}

	@Override
	protected void onStatusChanged(SessionState oldStatus, SessionState newStatus) {
		switch (newStatus) {
			case Finishing:
				scanner.removeObserver(this);
				break;
			case Terminating:
				scanner.removeObserver(this);
				// Terminating moves straight on to Terminated once this presenter has stopped
				// observing the controller.
				sendStatus(SessionState.Terminated);
				break;
			case Initialising:
				scanner.startInitialising();
				break;
		}
	}

	public void finish(boolean isComplete) {
		// The flag is set before the status request, so code reacting to Finishing can read
		// getFinishing.
		this.finishing = isComplete;
		sendStatus(SessionState.Finishing);
		// The controller is stopped even when the status request is refused for a session that is
		// already ending.
		scanner.stopIfNeeded();
	}

	public ResearchController getScanner() {
		return this.scanner;
	}

	public long getDuration() {
		return duration;
	}

	public RateRange getData() {
		return this.dataBuffer;
	}

	public FilterSettings getFilter() {
		return scanner.getFilters();
	}

	public ResearchSource getDongleModel() {
		return this.dongleModel;
	}

	public Research getObserver() {
		return this.observer;
	}
}
