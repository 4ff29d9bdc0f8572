/*
 * Message kinds returned by FcmMessage.getType; the listener service switches on them.
 */
package ru.ixrevia.ecgdongle.fcm;

public enum MessageType {
    Unknown,
    ResearchAnalyzed,
    ResearchRejected,
    Processing,
    AutoCheckDone,
    Error,
    SubscribeTrialExpire,
    Message
}
