/*
 * A device that also exposes the index the demo code passes on as its channel count.
 */
package ru.ixrevia.transport.demo;

import ru.ixrevia.transport.device.IDevice;

public interface IFakeDevice extends IDevice {
	int getIndex();
}
