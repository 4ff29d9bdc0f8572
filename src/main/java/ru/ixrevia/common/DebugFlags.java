/*
 * Process-wide switches read directly as static fields; only crashReportingEnabled is volatile, so
 * a write to it from one thread is seen by readers on other threads.
 */
package ru.ixrevia.common;

public class DebugFlags {
    public static boolean debugMode = false;
    public static volatile boolean crashReportingEnabled = true;
    public static boolean verboseLogging = false;
}
