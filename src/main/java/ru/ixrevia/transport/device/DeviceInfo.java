/*
 * Describes a known device: its saved parameters, its channel spec, its address, its name and its
 * JSON form.
 */
package ru.ixrevia.transport.device;

import org.json.JSONException;
import org.json.JSONObject;

public interface DeviceInfo {
    DeviceParams getSettings();

    DeviceStatus getChannelSpec();

    String getAddress();

    String getName();

    JSONObject toJson() throws JSONException;
}
