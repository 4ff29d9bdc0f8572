/*
 * Events a ResearchController posts to its EventObservers; several of them make it record a stop
 * reason and stop.
 */
package app.research.device;

public enum ControllerEvent {
    ShouldReconnectDevice,
    BadData,
    DisconnectedWhileCommunicating,
    UpdateFilterConfiguration,
    FiltersUpdated,
    DongleStoppedScanning, 
    DongleAlreadyScanning,
    BadAccessCode
}
