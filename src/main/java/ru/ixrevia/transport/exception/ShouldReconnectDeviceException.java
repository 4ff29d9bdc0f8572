package ru.ixrevia.transport.exception;

/**
 * The device's session cannot be reused; the device has to be reconnected first.
 */
public class ShouldReconnectDeviceException extends Exception {
    public ShouldReconnectDeviceException() {
        super("device should be reconnected");
    }
}
