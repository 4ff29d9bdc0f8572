/*
 * Checked exception with a message and an optional status code, which stays 0 when omitted.
 */
package ru.ixrevia.ecgdongle.transport.util;

public class WebRequestException extends Exception {
    protected int statusCode;

    public WebRequestException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public WebRequestException(String msg) {
        super(msg);
    }
}
