package ru.ixrevia.transport.exception;

import java.nio.ByteBuffer;

/**
 * A reply that could not be parsed; keeps the raw bytes that were received.
 */
public class WeirdReplyException extends Exception {
    private final ByteBuffer data;

    public WeirdReplyException(String message, ByteBuffer data) {
        super(message);
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }
}
