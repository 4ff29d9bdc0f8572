/*
 * One unit of dongle output, which DongleManager stamps with the channel config and a running
 * sequence number before queuing it.
 */
package ru.ixrevia.transport.device;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.util.SharedResource;

public interface DeviceSession
	extends SharedResource, CombinedSignal, DeviceMarker
{
	boolean isOpen();
	void setMode(int mode);

	void setConfig(ChannelState currentSession);
}
