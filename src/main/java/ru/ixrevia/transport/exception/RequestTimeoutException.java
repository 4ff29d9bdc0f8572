/*
 * Marks a request that failed because it ran out of time; it is a RequestFailedException.
 */
package ru.ixrevia.transport.exception;

public class RequestTimeoutException extends RequestFailedException {
    public RequestTimeoutException() {
    }

    public RequestTimeoutException(String message) {
        super(message);
    }

    public RequestTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestTimeoutException(Throwable cause) {
        super(cause);
    }

    /**
     * A timeout counts as a device-disconnected reason, so this answers true where the base class
     * answers false.
     */
    @Override
    public boolean isDeviceDisconnectedReason() {
        return true;
    }
}
