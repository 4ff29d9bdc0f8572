/*
 * Receives device found and lost events; the second argument is true when a manager replays its
 * current state to a newly added listener.
 */
package ru.ixrevia.transport.manager.device;

import ru.ixrevia.transport.device.IDevice;

public interface DeviceListener {
    void onDeviceFound(IDevice device, boolean suspended);

    void onDeviceLost(IDevice device, boolean suspended);
}
