/*
 * Checked exception for failures while setting up the dongle; the status-code constructor builds
 * messages such as "Timeout, error code: 3" from statusMessage "Timeout" and statusCode 3.
 */
package ru.ixrevia.transport.exception;

public class InitialiseDongleException extends Exception {
    public InitialiseDongleException(String message) {
        super(message);
    }

    public InitialiseDongleException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitialiseDongleException(Throwable cause) {
        super(cause);
    }

    public InitialiseDongleException(int statusCode, String statusMessage) {
        super(statusMessage + ", error code: " + statusCode);
    }
}
