package ru.ixrevia.transport.demo;

import android.content.Context;

import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.transport.manager.device.DeviceManager;
import ru.ixrevia.transport.manager.device.ManagerProvider;

public class DemoManager extends ManagerProvider {
	public DemoManager() {
		super(new DemoDeviceParser());
	}

	@Override
	protected DeviceManager createManager(Context context) {
		// Both overrides return null; the demo provider supplies only its parser.
		return null;
	}

	@Override
	public PermissionGroup getPermissionGroup() {
		return null;
	}
}
