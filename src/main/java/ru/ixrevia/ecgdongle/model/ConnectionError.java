/*
 * Reasons a dongle connection can fail, each carrying a fixed integer code.
 */
package ru.ixrevia.ecgdongle.model;

public enum ConnectionError {
    NoOtgSupport(1),
    NoDongleConnected(2);

    public final int code;

    ConnectionError(int code) {
        this.code = code;
    }
}
