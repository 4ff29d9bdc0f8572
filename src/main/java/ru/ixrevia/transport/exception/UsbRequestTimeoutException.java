package ru.ixrevia.transport.exception;

/**
 * A USB request that got no reply in time. The request number counts the requests sent in the
 * session before this one timed out.
 */
public class UsbRequestTimeoutException extends RequestTimeoutException {
    private final int requestNum;

    public UsbRequestTimeoutException(int requestNum) {
        super("usb request timeout, request number: " + requestNum);
        this.requestNum = requestNum;
    }

    public int getRequestNum() {
        return requestNum;
    }
}
