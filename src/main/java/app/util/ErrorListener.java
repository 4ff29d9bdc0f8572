/*
 * Receives the exceptions passed to ErrorReporter.reportError.
 */
package app.util;

public interface ErrorListener {
    void onError(Exception exc);
}
