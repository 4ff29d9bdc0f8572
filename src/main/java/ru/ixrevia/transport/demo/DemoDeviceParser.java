/*
 * Turns a stored JSON channel description into a ChannelState backed by DemoSettings built from
 * its di object.
 */
package ru.ixrevia.transport.demo;

import app.channel.ChannelParser;
import app.channel.ChannelState;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoDeviceParser implements ChannelParser {

	@Override
	public ChannelState parse(JSONObject json) throws JSONException {
		DemoSettings demoSettings = new DemoSettings(json.getJSONObject("di"));
		return new ChannelState(json, demoSettings);
	}

	@Override
	public boolean isValid(JSONObject data) {
		// Valid only when di is present and its ca block has version 3; a malformed di is logged
		// and reported as invalid instead of thrown.
		if (data.isNull("di")) {
			return false;
		}
		try {
			return DemoSettings.isCaSettingsValid(data.getJSONObject("di"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
