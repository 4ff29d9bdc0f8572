/*
 * Registers the demo device type: it supplies a DemoDeviceParser to the lazy provider and returns
 * null for both the manager and the known-device permission group.
 */
package ru.ixrevia.transport.demo;

import android.content.Context;

import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.transport.manager.device.AbstractDeviceManager;
import ru.ixrevia.transport.manager.device.LazyDeviceProvider;

public class DemoManager extends LazyDeviceProvider {
	public DemoManager() {
		super(new DemoDeviceParser());
	}

	@Override
	protected AbstractDeviceManager createManager(Context context) {
		return null;
	}

	@Override
	public PermissionGroup getKnownDevices() {
		return null;
	}
}
