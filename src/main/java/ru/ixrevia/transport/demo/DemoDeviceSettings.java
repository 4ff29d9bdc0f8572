/*
 * Channel configuration for the demo device: one constructor fills fixed values for a given
 * channel count, the other restores them from JSON through the base class.
 */
package ru.ixrevia.transport.demo;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.ChannelConfig;
import ru.ixrevia.transport.device.ChannelLayout;
import ru.ixrevia.transport.device.DeviceLabel;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class DemoDeviceSettings extends ChannelConfig {
	@Override
	public DeviceLabel getInfo() {
		return new DemoDeviceName();
	}

	public DemoDeviceSettings(int channelCount) {
		super(3, channelCount, 100);
		rate = MainsFrequency.hz50;
		maxValue = 1548;
		averageValue = 5;
		frequency = 1000;
		maxValue = 2731;
		averageValue = 1;
		// Sets every entry of levels to 1.
		for (int i = 0; i < channelCount; i++) {
			levels[i] = 1;
		}
	}

	public DemoDeviceSettings(JSONObject in) throws JSONException {
		super(in);
	}

	@Override
	public ChannelLayout getSettings() {
		// The layout is derived from channelCount alone.
		return ChannelLayout.forChannelCount(channelCount);
	}
}
