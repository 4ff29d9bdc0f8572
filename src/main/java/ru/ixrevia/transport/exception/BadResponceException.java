package ru.ixrevia.transport.exception;

/**
 * The device answered, but with a reply that does not fit the request.
 */
public class BadResponceException extends RequestFailedException {
    public BadResponceException() {
        super("bad response");
    }
}
