package ru.ixrevia.transport.device;

import app.research.device.ResearchController;

/**
 * Pairs a device with its controller and a caller-set open flag.
 */
public interface DeviceDescriptor {
    long getStamp();
    boolean isOpen();
    void setOpen(boolean open);
    ResearchController getController();
    IDevice getDevice();
}
