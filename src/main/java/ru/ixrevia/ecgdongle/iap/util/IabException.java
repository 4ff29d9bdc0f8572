package ru.ixrevia.ecgdongle.iap.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult result;

    /**
     * result must be non-null: the main constructor reads its message at once.
     */
    public IabException(IabResult result) {
        this(result, null);
    }

    public IabResult getResult() {
        return this.result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * The exception message is the result's message, so it already holds the response description.
     */
    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
