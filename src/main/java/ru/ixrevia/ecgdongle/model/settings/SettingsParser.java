/*
 * Builds device info from a JSON object holding "ca" (channel settings) and "i" (device params).
 * The settings class is SettingsV1 or SettingsV2, chosen by the "v" field inside "ca".
 * isVersionSupported is the matching pre-check.
 */
package ru.ixrevia.ecgdongle.model.settings;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.DeviceInfoBase;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStatus;

public class SettingsParser extends DeviceInfoBase {
    public SettingsParser(DeviceStatus settings, DeviceParams info) {
        super(settings, info);
    }

    public static boolean isVersionSupported(JSONObject version) {
        // A missing or null "ca" means unsupported, so no exception reaches the caller.
        if (version.isNull("ca")) return false;

        try {
            int v = version.getJSONObject("ca").getInt("v");
            return v == 1 || v == 2;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static DeviceStatus parseChannelSpec(JSONObject json) throws JSONException {
        switch (json.getInt("v")) {
            case 1: return new SettingsV1(json);
            case 2: return new SettingsV2(json);
            // Any other version throws, so isVersionSupported should be checked first; it accepts
            // exactly versions 1 and 2.
            default: throw new UnsupportedOperationException("unknown settings format: "+json.getInt("v"));
        }
    }

    public SettingsParser(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getJSONObject("ca"), jsonObject.getJSONObject("i"));
    }

    public SettingsParser(JSONObject settings, JSONObject params) throws JSONException {
        // The settings object picks its version class, while the params go through the shared base
        // parser.
        this(parseChannelSpec(settings), DeviceInfoBase.parseSettings(params));
    }
}
