/*
 * Callback told of each accepted ResearchController state change, with the old and new state.
 */
package app.research.device;

public interface StateObserver {
    void onStateChanged(ResearchController device, DeviceState oldStatus, DeviceState newStatus);
}
