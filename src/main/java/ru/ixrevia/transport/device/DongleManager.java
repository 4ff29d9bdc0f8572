/*
 * Ties one USB dongle to a research state machine and runs all dongle I/O on its DeviceIoHandler
 * thread. The constructor opens the dongle and watches the state machine. Reaching Initialising
 * queues registerListener, which hands deviceListener to the device, and that callback initialises
 * the dongle. connect opens a session, startSession queues the first packet, and processNext
 * re-queues itself while sessions stay open, feeding each one to requestHandler. Failures become
 * ControllerEvent notifications, read results reach callbacks on the main thread, and stop and
 * disconnect coordinate through lock and the stopped flag.
 */
package ru.ixrevia.transport.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.channel.ChannelState;
import app.output.DeviceOutput;
import app.output.OutputHandler;
import app.research.device.Attachable;
import app.research.device.ControllerEvent;
import app.research.device.ResearchController;
import app.research.device.DeviceState;
import app.research.device.Persistable;
import app.util.DelayedTimer;

import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.BadResponceException;
import ru.ixrevia.transport.exception.InitialiseDongleException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.RequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class DongleManager
	implements DeviceDescriptor
{
	/**
	 * Incremented once per manager, so the output and IO threads of one manager share a number in
	 * their names.
	 */
	private static int threadCounter = 0;
	/**
	 * Bound to initialise, so the device's callback runs dongle initialisation.
	 */
	private final IDevice.ResultCallback deviceListener = this::initialise;
	private final Persistable accessCode;
	public final DeviceIoHandler ioHandler;
	final protected IDevice device;
	protected final UsbDongle usbDongle;
	private final Context appContext;
	/**
	 * Set when initialisation starts and returned by getStamp.
	 */
	private long lastActivityTime;
	private final ResearchController stateMachine;
	private final Object lock = new Object();

	public DongleManager(Context bleContext, IDevice device, Persistable accessCode)
	{
		this.device = device;
		appContext = bleContext.getApplicationContext();
		this.accessCode = accessCode;
		// Both handlers take the same counter value.
		requestHandler = new OutputHandler(++threadCounter);
		ioHandler = new DeviceIoHandler(this, threadCounter);
		usbDongle = device.openDongle(bleContext, null, null);
		stateMachine = usbDongle.getStateMachine();
		// Only the move to Initialising is acted on.
		stateMachine.addStateObserver((s, o, n) -> this.onStatusChanged(s, o, n));
	}

	private void startSession(DeviceOutput packet)
	{
		// Mode 1 marks the opening packet; later sessions get 2, 3 and so on from processNext.
		packet.packet.setMode(1);
		sequenceNumber = 1;
		currentSession = new ChannelState(packet.device);
		currentSession.setFilter(packet.filter);
		currentSession.resetFlags(packet.packet);
		// Config is applied to the packet only after scanning has started on the new session.
		stateMachine.startScanning(currentSession);
		packet.packet.setConfig(currentSession);
		requestHandler.enqueue(packet.packet);
		// Starts the processNext polling loop on the IO thread.
		ioHandler.requestProcessNext();
		if (outputHandler != null) {
			throw null;
		}
	}

	private void initialise(ReleaseCallback callback)
	{
		lastActivityTime = System.currentTimeMillis();
		// Kept so that disconnect can call onReleased later.
		disconnectCallback = callback;
		try {
			usbDongle.initialise();
			stateMachine.markInitialised();
		} catch (InitialiseDongleException e) {
			handleInitError(e);
		}
	}

	private void handleWeirdReply(WeirdReplyException e)
	{
		if (outputHandler != null) {
			e.getData();
			throw null;
		}
	}

	private void onStatusChanged(ResearchController s, DeviceState o, DeviceState n)
	{
		if (n == DeviceState.Initialising) {
			ioHandler.requestRegisterListener();
		}
	}

	private void handleInitError(InitialiseDongleException e)
	{

		stateMachine.setError(e);
		Log.e(DongleManager.class.getSimpleName(), "error initialising device", e);
		// A dongle still attached after a 500 ms grace wait gets a reconnect request, and one that
		// went away is reported as disconnected. An interrupted wait still falls through to the
		// recheck.
		if (isDeviceAttached()) {
			try {
				synchronized (this) {
					wait(500);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (isDeviceAttached()) {
				stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
				return;
			}
		}
		stateMachine.sendNotification(ControllerEvent.DisconnectedWhileCommunicating);
	}

	private void handleRequestError(RequestFailedException e)
	{
		Log.e(DongleManager.class.getSimpleName(), "error sending request to device", e);
		// The error is reported to the device before the state machine sees it.
		device.reportError(e, appContext, usbDongle);
		stateMachine.setError(e);
		// Checked in order: a timeout only asks to reconnect, and a bad response also flags bad
		// data. A detached or unusable device, or a disconnect reason, reports a disconnect, and
		// anything else is handled like a bad response.
		if (e instanceof RequestTimeoutException) {
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
		} else if (e instanceof BadResponceException) {
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
			stateMachine.sendNotification(ControllerEvent.BadData);
		} else if (!isDeviceAttached() || !device.isUsable(appContext) || e.isDeviceDisconnectedReason()) {
			stateMachine.sendNotification(ControllerEvent.DisconnectedWhileCommunicating);
		} else {
			Log.d("error->disconnecting", String.format("connected: %b", device.isUsable(appContext)));
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
			stateMachine.sendNotification(ControllerEvent.BadData);
		}
	}

	void processNext()
	{
		// An uninitialised dongle ends the loop without sending a request.
		if (!usbDongle.isInitialised()) {
			stateMachine.onDongleStopped();
			return;
		}
		DeviceSession nextSession;
		try {
			nextSession = usbDongle.getDongleSession();
		} catch (
			RequestFailedException e) {
			handleRequestError(e);
			// A failed request ends the loop, since no further processNext is queued.
			return;
		} catch (
			WeirdReplyException e) {
			handleWeirdReply(e);
			device.reportError(e, appContext, usbDongle);
			// A malformed reply is reported and treated like an empty poll, so the loop continues
			// while the dongle stays attached.
			nextSession = null;
		} catch (
			InterruptedException e) {
			// An interruption, such as the one from requestQuit, ends the loop quietly.
			return;
		}
		if (nextSession != null) {
			nextSession.setConfig(currentSession);
			// The pre-increment continues the count from startSession, so the first polled session
			// after the opening packet gets mode 2.
			nextSession.setMode(++sequenceNumber);
			if (outputHandler != null) {
				throw null;
			}
			requestHandler.enqueue(nextSession);
			// An open session keeps the polling going; a closed one tells the state machine the
			// dongle stopped.
			if (nextSession.isOpen()) {
				ioHandler.requestProcessNext();
			} else {
				stateMachine.onDongleStopped();
			}
		} else if (isDeviceAttached()) {
			ioHandler.requestProcessNext();
		} else {
			stateMachine.sendNotification(ControllerEvent.DisconnectedWhileCommunicating);
		}
	}

	public void enqueueRequest(Attachable consumer)
	{
		// Only sets the consumer of requestHandler; nothing is queued here.
		requestHandler.setConsumer(consumer);
	}

	public interface ResultCallback
	{
		void onResult(DeviceStamp result, Exception error);
	}

	private ResultCallback resultCallback;
	/**
	 * stopping lets only the first stop call proceed; stopped, set by disconnect or by a forced
	 * stop, ends the wait loop in stop.
	 */
	private volatile boolean stopped = false;
	private volatile boolean stopping = false;
	private final OutputHandler requestHandler;
	private ParamsCallback paramsCallback;
	private ChannelState currentSession;
	private int sequenceNumber;
	// not assigned anywhere in this class
	private OutputHandler outputHandler;

	public void setResultCallback(ResultCallback resultCallback)
	{
		this.resultCallback = resultCallback;
	}

	public void setParamsCallback(ParamsCallback paramsCallback)
	{
		this.paramsCallback = paramsCallback;
	}

	void connect()
	{
		// Cancelled right after openSession returns and again in finally, so every exit path,
		// exceptions included, disarms it.
		final DelayedTimer delayedTimer = new DelayedTimer(2000, usbDongle::cancel).start();
		try {
			DeviceOutput packet = usbDongle.openSession(accessCode);
			delayedTimer.cancel();
			// A packet with a null source starts the session; any other source asks for a
			// reconnect.
			if (packet.source == null) {
				startSession(packet);
			} else {
				stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
			}
		} catch (
			RequestFailedException e) {
			handleRequestError(e);
		} catch (
			WeirdReplyException e) {
			handleWeirdReply(e);
			device.reportError(e, appContext, usbDongle);
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
		} catch (
			InterruptedException e) {
			// The interruption is only printed, and no notification is sent.
			e.printStackTrace();
		} catch (
			BadAccessCodeException e) {
			stateMachine.sendNotification(ControllerEvent.BadAccessCode);
		} finally {
			delayedTimer.cancel();
		}
	}

	void requestDisconnect()
	{
		try {
			usbDongle.sendDisconnect(true);
		} catch (RequestFailedException e) {
			handleRequestError(e);
		} catch (WeirdReplyException e) {
			handleWeirdReply(e);
			device.reportError(e, appContext, usbDongle);
		} catch (InterruptedException e) {
		}
	}

	void scan(FilterSettings settings)
	{
		// Read once into a local so the null check and the scan use the same session; nothing is
		// scanned before connect has started a session.
		final ChannelState session = currentSession;
		if (session != null) {
			try {
				FilterInfo filterInfo = usbDongle.scan(session, settings);
				if (filterInfo != null) {
					stateMachine.updateFilters(filterInfo);
				}
			} catch (InterruptedException | RequestFailedException | WeirdReplyException e) {
				// Scan failures are only logged and leave the filters unchanged.
				Log.e("DongleScanRunner", e.getMessage(), e);
			}
		}
	}

	@Override
	public long getStamp()
	{
		return lastActivityTime;
	}

	@Override
	public boolean isOpen()
	{
		return usbDongle.isConnected();
	}

	@Override
	public void stop(boolean wait)
	{
		// Checking and setting stopping under this monitor makes a second call return at once.
		synchronized (this) {
			if (stopping) {
				return;
			} else {
				stopping = true;
			}
		}
		// Posts the release message only while the IO thread lives; handling that message runs
		// disconnect.
		ioHandler.requestRelease();
		if (!wait) {
			return;
		}
		synchronized (lock) {
			// lock.wait releases the lock, so disconnect can set stopped and call notifyAll;
			// otherwise the loop rechecks every 10 ms.
			while (!stopped) {
				// If the IO thread has been stuck on one message for over 1500 ms, stop gives up
				// waiting and quits both loopers itself.
				if (
					ioHandler.isStalled()) {

					if (outputHandler != null) {
						throw null;
					}
					stopped = true;
					requestHandler.getLooper().quit();
					ioHandler.getLooper().quit();
				} else {
					try {
						// An interruption is ignored and the loop keeps waiting.
						lock.wait(10);
					} catch (InterruptedException ignore) {

					}
				}
			}
		}
	}

	@Override
	public ResearchController getController()
	{
		return stateMachine;
	}

	@Override
	public IDevice getDevice()
	{
		// Copies the dongle's params into the device once they are available, if the device has no
		// settings yet.
		if (device.getSettings() == null && usbDongle.getParams() != null) {
			device.setSettings(usbDongle.getParams());
		}
		return device;
	}

	private ReleaseCallback disconnectCallback;

	void disconnect()
	{
		requestDisconnect();
		try {
			// AlreadyDisconnectedException from release is ignored, and the finally block still
			// runs the release callback.
			usbDongle.release();
		} catch (AlreadyDisconnectedException ignored) {

		} finally {
			if (disconnectCallback != null) {
				disconnectCallback.onReleased();
			}
		}
		if (outputHandler != null) {
			throw null;
		}
		// Both handler threads are asked to quit before stopped is published.
		requestHandler.requestQuit();
		ioHandler.requestQuit();
		// Sets stopped under the lock and wakes any stop(true) caller.
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
		// The Stopped status is sent last, after any waiter in stop has been released.
		stateMachine.sendStatus(DeviceState.Stopped);
	}

	public interface StatusCallback
	{
		void onResult(final DeviceStatus stamp, final Exception error);
	}

	private StatusCallback statusCallback;

	public void sendKeepAlive()
	{
		try {
			// Keep-alive failures are ignored, and no error or notification is recorded.
			usbDongle.sendKeepAlive();
		} catch (RequestFailedException |
			InterruptedException |
			WeirdReplyException ignored) {

		}
	}

	void readData()
	{
		DeviceStamp stamp = null;
		Exception error = null;
		try {
			stamp = usbDongle.readData();
		} catch (WeirdReplyException e) {
			error = e;
			stateMachine.setError(e);
			stateMachine.sendNotification(ControllerEvent.BadData);
			// A failed read still yields a stamp built with 0, so the callback receives a non-null
			// stamp alongside the error.
			stamp = new DeviceStamp(0);
		} catch (RequestFailedException | InterruptedException e) {
			error = e;
			stateMachine.setError(e);
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
			stamp = new DeviceStamp(0);
		}
		// The callback is read once, so a concurrent setResultCallback cannot change it between
		// the check and the post; the result is delivered on the main thread.
		final ResultCallback callback = resultCallback;
		if (callback != null) {
			DeviceStamp finalStamp = stamp;
			final Exception finalError = error;
			mainHandler.post(() -> callback.onResult(finalStamp, finalError));
		}
	}

	public void readStatus()
	{

		DeviceStatus status = null;
		Exception error = null;
		try {
			status = usbDongle.readStatus();
		} catch (WeirdReplyException e) {
			error = e;
			stateMachine.sendNotification(ControllerEvent.BadData);
		} catch (RequestFailedException | InterruptedException e) {
			error = e;
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
		}
		final StatusCallback callback = statusCallback;
		if (callback != null) {
			DeviceStatus finalStatus = status;
			final Exception finalError = error;
			mainHandler.post(() -> callback.onResult(finalStatus, finalError));
		}
	}

	void readParams()
	{
		DeviceParams params = null;
		Exception error = null;
		try {
			params = usbDongle.readParams();
		} catch (WeirdReplyException e) {
			// On failure params stays null, and the error goes to the callback.
			error = e;
			stateMachine.setError(e);
			stateMachine.sendNotification(ControllerEvent.BadData);
		} catch (RequestFailedException | InterruptedException e) {
			error = e;
			stateMachine.setError(e);
			stateMachine.sendNotification(ControllerEvent.ShouldReconnectDevice);
		}
		final ParamsCallback callback = paramsCallback;
		if (callback != null) {
			DeviceParams finalParams = params;
			final Exception finalError = error;
			mainHandler.post(() -> callback.onResult(finalParams, finalError));
		}
	}

	public interface ParamsCallback
	{
		void onResult(final DeviceParams stamp, final Exception error);
	}

	public void onReady()
	{
	}

	public boolean isActive()
	{
		return usbDongle.isActive();
	}

	void registerListener()
	{
		// The listener is queued with ioHandler, and its callback is initialise.
		device.enqueue(deviceListener, ioHandler);
	}

	public void cancel()
	{
		usbDongle.cancel();
	}

	public boolean isDeviceAttached()
	{
		return usbDongle.isAttached();
	}

	/**
	 * Main-thread handler through which each read result is delivered to its callback.
	 */
	private final Handler mainHandler =
		new Handler(Looper.getMainLooper());
}
