/*
 * Static hook that forwards exceptions to one registered ErrorListener; with no listener they are
 * dropped.
 */
package app.util;

public class ErrorReporter {
    private static volatile ErrorListener listener;

    public static void reportError(Exception exc) {
        // A single read into a local means a concurrent setErrorListener(null) cannot clear it
        // between the check and the call.
        ErrorListener l = ErrorReporter.listener;
        if (l != null)
            l.onError(exc);
    }

    public static void setErrorListener(ErrorListener listener) {
        ErrorReporter.listener = listener;
    }
}
