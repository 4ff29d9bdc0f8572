/*
 * Plugs the USB dongle into the transport layer's lazy device provider, building a
 * UsbDongleManager on request with settings from SettingsFactory.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;

import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.ecgdongle.model.settings.SettingsFactory;
import ru.ixrevia.transport.manager.device.AbstractDeviceManager;
import ru.ixrevia.transport.manager.device.LazyDeviceProvider;

public class DongleManagerFactory extends LazyDeviceProvider {
    public DongleManagerFactory() {
        super(new SettingsFactory());
    }
    @Override
    protected AbstractDeviceManager createManager(Context context) {
        return new UsbDongleManager(context);
    }

    @Override
    public PermissionGroup getKnownDevices() {
        // This provider declares no permission group.
        return null;
    }
}
