/*
 * Channel parser for saved configs that keep the device info under the "di" key. isValid checks
 * that key and its settings version, and parse builds a SettingsParser from it. parse then wraps
 * that result with the full source in a ChannelState.
 */
package ru.ixrevia.ecgdongle.model.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelParser;
import app.channel.ChannelState;

public class SettingsFactory implements ChannelParser {
    @Override
    public ChannelState parse(JSONObject source) throws JSONException {
        SettingsParser channelState = new SettingsParser(source.getJSONObject("di"));
        return new ChannelState(source, channelState);
    }

    @Override
    public boolean isValid(JSONObject version) {
        if (version.isNull("di")) return false;

        try {
            return SettingsParser.isVersionSupported(version.getJSONObject("di"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
