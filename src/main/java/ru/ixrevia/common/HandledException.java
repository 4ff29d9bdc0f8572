/*
 * Checked exception with the four standard Exception constructors; CrashReporter creates one only
 * to carry extras into Crashlytics, never throwing it.
 */
package ru.ixrevia.common;

public class HandledException extends Exception {
    public HandledException() { }
    public HandledException(String message) { super(message); }
    public HandledException(String message, Throwable cause) { super(message, cause); }
    public HandledException(Throwable cause) { super(cause); }
}
