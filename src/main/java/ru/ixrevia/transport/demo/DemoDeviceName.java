/*
 * Supplies the fixed display label for the demo device.
 */
package ru.ixrevia.transport.demo;

import ru.ixrevia.transport.device.DeviceLabel;

public class DemoDeviceName implements DeviceLabel {

	@Override
	public String getDisplayName() {
		return "ECG Dongle Demo";
	}
}
