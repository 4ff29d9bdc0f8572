/*
 * Supplies, for one family of devices, its permission groups, a device manager built from a
 * context, and the parser for its channel JSON.
 */
package ru.ixrevia.transport.manager.device;

import android.content.Context;

import app.channel.ChannelParser;
import ru.ixrevia.common.permission.PermissionGroup;

public interface DeviceProvider {
    PermissionGroup getKnownDevices();

    AbstractDeviceManager getManager(Context context);

    ChannelParser getLoader();
}
