/*
 * Implements DeviceInfo from a DeviceStatus and a DeviceParams supplied at construction. The
 * address comes from the params uuid, the name comes from the status info, and toJson nests both
 * objects.
 */
package ru.ixrevia.transport.device;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfoBase implements DeviceInfo {
    protected final DeviceParams settings;
    protected final DeviceStatus validSource;

    static protected DeviceParams parseSettings(JSONObject o) throws JSONException {
        // A null object yields the default params instead of failing.
        if (o == null) return DeviceParams.createDefault();
        return new DeviceParams(o);
    }

    public DeviceInfoBase(DeviceStatus validSource, DeviceParams settings) {
        this.validSource = validSource;
        this.settings = settings;
    }

    @Override
    public DeviceParams getSettings() {
        return settings;
    }

    @Override
    public DeviceStatus getChannelSpec() {
        return validSource;
    }

    @Override
    public String getAddress() {
        return settings.uuid.toString();
    }

    public int getVersion() {
        return validSource.getVersion();
    }

    @Override
    public String getName() {
        return validSource.getInfo().getDisplayName();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // The params go under "i" and the channel spec under "ca".
        root.put("i", settings.toJson());
        root.put("ca", validSource.toJson());
        return root;
    }
}
