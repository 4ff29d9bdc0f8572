/*
 * Blocking contract for the USB dongle that DongleManager drives from its IO thread. It covers
 * initialise, openSession with an access code, a stream of sessions from getDongleSession, reads
 * of data, status and params, scanning, keep-alive and disconnect. Each request can fail with a
 * request failure, a timeout, a malformed reply or an interruption, and the caller maps these to
 * controller notifications. cancel is also called from outside the IO thread, for example before a
 * disconnect is queued.
 */
package ru.ixrevia.transport.device;

import app.channel.ChannelState;
import app.output.DeviceOutput;
import app.research.device.ResearchController;
import app.research.device.Persistable;

import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public interface UsbDongle<T extends DeviceSession>
{
	/**
	 * DongleManager passes true when it disconnects.
	 */
	void sendDisconnect(boolean writeLog)
		throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException, InterruptedException;

	boolean isInitialised();

	DeviceOutput openSession(Persistable accessCode)
		throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException, InterruptedException;

	void cancel();

	FilterInfo scan(ChannelState channelState, FilterSettings settings)
		throws UsbRequestFailedException, UsbRequestTimeoutException, InterruptedException, WeirdReplyException;

	ResearchController getStateMachine();

	void sendKeepAlive()
		throws UsbRequestFailedException, UsbRequestTimeoutException, InterruptedException, WeirdReplyException;

	DeviceStatus readStatus()
		throws UsbRequestFailedException, UsbRequestTimeoutException, InterruptedException, WeirdReplyException;

	DeviceParams readParams()
		throws UsbRequestFailedException, UsbRequestTimeoutException, InterruptedException, WeirdReplyException;

	/**
	 * An open session makes DongleManager poll again and a closed one stops the loop; null keeps
	 * polling only while the dongle is attached.
	 */
	T getDongleSession()
		throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException, InterruptedException;

	IDevice getDevice();

	boolean isAttached();

	DeviceStamp readData()
		throws UsbRequestFailedException, UsbRequestTimeoutException, InterruptedException, WeirdReplyException;


	long getTimestamp();

	void initialise()
		throws InitialiseUsbException;

	/**
	 * DongleManager ignores AlreadyDisconnectedException and still runs its release callback.
	 */
	void release()
		throws AlreadyDisconnectedException;

	DeviceParams getParams();

	boolean isActive();

	boolean isConnected();
}
