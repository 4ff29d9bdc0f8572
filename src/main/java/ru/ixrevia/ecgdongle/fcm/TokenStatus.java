/*
 * Persisted sync state of the push token; None is the state when nothing has been saved.
 */
package ru.ixrevia.ecgdongle.fcm;

public enum TokenStatus {
    None,
    NotSentToServer,
    SentToServer,
    UpdatedNotSentToServer
}
