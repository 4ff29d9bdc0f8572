/*
 * Device info for the demo dongle, built either from in-memory settings or from JSON holding a ca
 * settings block and an i device-info block.
 */
package ru.ixrevia.transport.demo;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.DeviceInfoBase;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStatus;

public class DemoSettings extends DeviceInfoBase {
	public DemoSettings(DeviceStatus settings, DeviceParams deviceInfo) {
		super(settings, deviceInfo);
	}

	/**
	 * Returns false for a missing ca block, a missing or non-integer v, or any version other than
	 * 3; parse errors are logged, not thrown.
	 */
	public static boolean isCaSettingsValid(JSONObject info) {
		if (info.isNull("ca")) {
			return false;
		}
		try {
			info = info.getJSONObject("ca");
			return info.getInt("v") == 3;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Only version 3 maps to DemoDeviceSettings; any other version throws
	 * UnsupportedOperationException.
	 */
	private static DeviceStatus parseChannelSpec(JSONObject settings) throws JSONException {
		int version = settings.getInt("v");
		switch (version) {
			case 3: return new DemoDeviceSettings(settings);
		}
		throw new UnsupportedOperationException("unknown settings format: " + settings.getInt("v"));
	}
	public DemoSettings(JSONObject info) throws JSONException {
		this(info.getJSONObject("ca"), info.getJSONObject("i"));
	}

	public DemoSettings(JSONObject jSettings, JSONObject jDeviceInfo) throws JSONException {
		this(
			parseChannelSpec(jSettings),
			parseSettings(jDeviceInfo)
		);
	}
}
