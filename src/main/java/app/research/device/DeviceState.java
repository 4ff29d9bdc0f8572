/*
 * Lifecycle states of a ResearchController, in declared order; accepted transitions only move
 * forward through this order.
 */
package app.research.device;

public enum DeviceState {
    None,
    Initialising,
    Initialised,
    Scanning,
    Stopping,
    Terminating,
    Stopped
}
