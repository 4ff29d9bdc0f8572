package ru.ixrevia.transport.exception;

/**
 * The dongle did not accept the access code it was given.
 */
public class BadAccessCodeException extends Exception {
    public BadAccessCodeException() {
        super("bad access code");
    }
}
