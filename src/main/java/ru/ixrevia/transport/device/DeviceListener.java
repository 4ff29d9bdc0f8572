/*
 * A device descriptor that is also told of each research state change.
 */
package ru.ixrevia.transport.device;

import app.research.device.ObservableResearch;

public interface DeviceListener
	extends DeviceDescriptor
{
	void onStateChanged(ObservableResearch state);
}
