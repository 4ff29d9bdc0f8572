package ru.ixrevia.transport.exception;

/**
 * The device was already disconnected when it was asked to disconnect or to start a job.
 */
public class AlreadyDisconnectedException extends Exception {
    public AlreadyDisconnectedException() {
        super("already disconnected");
    }
}
