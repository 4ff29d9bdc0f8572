/*
 * Fetches a device's access stamp and parameters over a short-lived transport and reports both,
 * with any error, through a single callback. start() arms a watchdog and begins initialising; when
 * the controller reaches Initialised, one read for data and one for params are queued. Each reply
 * callback records its value and sets a flag, and tryFinish() reports only once both flags are
 * set. Transport error events set both flags at once, so a failed exchange still ends in the
 * callback.
 */
package app.dongle;

import android.content.Context;
import android.util.Log;

import app.research.device.ControllerEvent;
import app.research.device.DeviceState;
import app.research.device.ResearchController;
import app.util.DelayedTimer;

import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.device.DongleManager;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.InitialiseDongleException;
import ru.ixrevia.transport.exception.RequestFailedException;

/**
 * Obtains a device's session info:
 * <ul>
 * <li> {@link ResultCallback#onComplete(DeviceStamp, DeviceParams, Exception)}
 * </ul>
 */
public class DongleSession
{

	/**
	 * Called once both results are in or an error event arrived; result is never null, but unit
	 * can be.
	 */
	public interface ResultCallback
	{

		/**
		 * Picks up previously received {@link DeviceStamp}, {@link DeviceParams} and any error.
		 */
		void onComplete(DeviceStamp result, DeviceParams unit, Exception err);

	}


	/**
	 * Created with a null config, so this transport only serves this one exchange.
	 */
	private final DongleManager transport;
	private final DelayedTimer watchdog;
	private final ResultCallback callback;

	/**
	 * The got flags, not null checks, decide completion, because a reply can arrive with a null
	 * value.
	 */
	private DeviceStamp accessCode;
	private boolean gotAccessCode;
	private DeviceParams identity;
	private boolean gotIdentity;
	/**
	 * Holds only the most recent error; a later failure replaces an earlier one.
	 */
	private Exception error;


	public DongleSession(Context context,
	                     IDevice device,
	                     ResultCallback callback)
	{
		// The watchdog fires after 2000 ms unless tryFinish cancels it first.
		this.watchdog = new DelayedTimer(2000L, this::onWatchdogTimeout);
		this.accessCode = null;
		this.gotAccessCode = false;
		this.identity = null;
		this.gotIdentity = false;
		this.callback = callback;
		this.transport = new DongleManager(context, device, null);

		// Observers and reply callbacks are registered here, before start() can trigger any of
		// them.
		transport.getController()
				.addStateObserver(this::onInitialised)
				.addEventObserver(this::onTransportError);
		transport.setResultCallback(this::onAccessCodeReceived);
		transport.setParamsCallback(this::onIdentityReceived);
	}


	private void onTransportError(ResearchController stateMachine,
	                              ControllerEvent event)
	{
		switch (event) {
			case ShouldReconnectDevice:
			case BadData:
			case DisconnectedWhileCommunicating:
			case DongleAlreadyScanning:
				// Both flags are forced true so tryFinish reports now instead of waiting for
				// replies that may never come.
				gotIdentity = true;
				gotAccessCode = true;
				// An active transport gets RequestFailedException; one that is not yet active gets
				// InitialiseDongleException.
				if (transport.isActive()) {
					error = new RequestFailedException();
				} else {
					error = new InitialiseDongleException("Something was wrong; see logs");
				}
				tryFinish();
				break;
			default:
		}
	}

	private void onInitialised(ResearchController controller,
	                           DeviceState oldState,
	                           DeviceState newState)
	{
		if (newState == DeviceState.Initialised) {
			// Reads are queued only on the Initialised transition, so nothing is requested before
			// the link is ready.
			transport.ioHandler.prepare();
			transport.ioHandler.requestReadData();
			transport.ioHandler.requestReadParams();
		}
	}


	private void onWatchdogTimeout()
	{
		// Does not call tryFinish; the callback still runs only once both flags are set.
		transport.cancel();
		transport.stop(false);
	}

	private void onAccessCodeReceived(DeviceStamp stamp, Exception error)
	{
		gotAccessCode = true;
		accessCode = stamp;

		if (error != null) {
			this.error = error;
			if (stamp == null) {
				// With an error and no stamp, a DeviceStamp built from 0 takes its place.
				accessCode = new DeviceStamp(0);
			}
			Log.e("dongleTransport", "onGotAccessCode: ", error);
		}

		tryFinish();
	}

	private void onIdentityReceived(DeviceParams identity, Exception error)
	{
		this.identity = identity;
		this.gotIdentity = true;
		if (error != null) {
			this.error = error;
			Log.e("dongleTransport", "onGotIdentity: ", error);
		}

		tryFinish();
	}

	private void tryFinish()
	{
		if (gotAccessCode && gotIdentity) {
			watchdog.cancel();
			transport.stop(false);
			// Covers a null stamp without an error, for example when an error event set the flag
			// before any reply.
			if (accessCode == null) {
				accessCode = new DeviceStamp(0);
			}
			callback.onComplete(accessCode, identity, error);
		}
	}


	public void start()
	{
		watchdog.start();
		transport.getController().startInitialising();
	}

}
