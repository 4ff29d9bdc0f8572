package ru.ixrevia.transport.device;

import app.research.device.ResearchController;

/**
 * Pairs a device with its controller; stop(wait) releases the device, waiting for it to stop when wait is set.
 */
public interface DeviceDescriptor {
    long getStamp();
    boolean isOpen();
    void stop(boolean wait);
    ResearchController getController();
    IDevice getDevice();
}
