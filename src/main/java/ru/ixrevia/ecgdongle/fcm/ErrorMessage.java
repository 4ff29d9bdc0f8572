/*
 * Error-type push message. getDetails returns the same requestId field as getRequestId.
 * createHandler casts Error messages to this class for ErrorNotification.
 */
package ru.ixrevia.ecgdongle.fcm;

public class ErrorMessage extends FcmMessage {

    private String requestId;


    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public MessageType getType() {
        return MessageType.Error;
    }

    public String getDetails() {
        return requestId;
    }

    /**
     * Passes a null sender and null data to FcmMessage.
     */
    protected ErrorMessage() {
        super(null, null);
    }
}
