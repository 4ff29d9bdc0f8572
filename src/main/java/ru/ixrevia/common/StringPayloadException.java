/*
 * Checked exception that wraps a cause with a string payload, which CrashReporter.recordException
 * stores under the exceptionPayload key.
 */
package ru.ixrevia.common;

public class StringPayloadException extends Exception {
    private final String payload;

    public StringPayloadException(Throwable cause, String payload) {
        super(cause);
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
