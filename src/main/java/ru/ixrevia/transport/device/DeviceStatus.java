/*
 * Read-only view of dongle status from UsbDongle.readStatus: timing, sample range, bit depth,
 * per-index bias and scale, and a JSON form.
 */
package ru.ixrevia.transport.device;

import app.channel.ChannelProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public interface DeviceStatus
{
	int getFrequency();

	boolean isReady();

	int getVersion();

	int getMaxSample();

	int getBufferSize();

	ChannelProcessor getSettings();

	double getBias(int index);

	double getScale(int index);

	int getBitDepth();

	DeviceLabel getInfo();

	JSONObject toJson()
		throws JSONException;

	int getMinSample();

	int getMode();

	int getSize();
}
