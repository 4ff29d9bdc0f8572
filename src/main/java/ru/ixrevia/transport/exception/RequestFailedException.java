/*
 * Checked exception for a failed request, with optional message, cause or status code and text.
 */
package ru.ixrevia.transport.exception;

public class RequestFailedException extends Exception {
    public RequestFailedException() {
    }

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
    }

    public RequestFailedException(int statusCode, String statusMessage) {
        super(statusMessage + ", error code: " + statusCode);
    }

    /**
     * The base class returns false here; RequestTimeoutException overrides this to return true, so
     * callers can tell the two cases apart.
     */
    public boolean isDeviceDisconnectedReason() {
        return false;
    }
}
