package ru.ixrevia.ecgdongle.iap.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get the message by calling
 * {@link #getMessage()}. You can also inquire whether a result is a
 * success by calling {@link #isSuccess()}.
 */
public class IabResult {
    int responseCode;
    String message;

    /**
     * A blank or null message becomes just the response description; otherwise the description is
     * appended, e.g. "Item unavailable (response: <desc>)".
     */
    public IabResult(int response, String message) {
        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingUtils.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingUtils.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Only code 0 counts as success; every other code is a failure.
     */
    public boolean isSuccess() {
        return this.responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
