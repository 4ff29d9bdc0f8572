package ru.ixrevia.transport.device;

import app.channel.ChannelProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status read from the dongle. DongleManager posts it to the main thread, or null with the error
 * on failure.
 */
public interface DeviceStatus
{
	int getLength();

	boolean isReady();

	int getVersion();

	int getOffset();

	int getFlags();

	ChannelProcessor getSettings();

	double getValue(int index);

	double getRate(int index);

	int getCount();

	DeviceLabel getInfo();

	JSONObject toJson()
		throws JSONException;

	int getStatus();

	int getMode();

	int getSize();
}
