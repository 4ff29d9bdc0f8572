package ru.ixrevia.ecgdongle.iap.util;

/**
 * Exception thrown when Base64 decoding fails.
 */
public class Base64DecoderException extends Exception {

    /**
     * Carries no detail message, so getMessage() returns null for this form.
     */
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
