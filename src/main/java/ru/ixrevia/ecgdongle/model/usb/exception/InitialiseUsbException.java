/*
 * Root of the USB initialisation exceptions and a kind of InitialiseDongleException. Callers can
 * therefore treat USB setup failures like other dongle setup failures. It passes a message, a
 * cause or a state code up to that base.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

import ru.ixrevia.transport.exception.InitialiseDongleException;

public class InitialiseUsbException extends InitialiseDongleException {
    public InitialiseUsbException(String message) {
        super(message);
    }

    public InitialiseUsbException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitialiseUsbException(Throwable cause) {
        super(cause);
    }


    public InitialiseUsbException(int state, String message){super(state, message);}
}
