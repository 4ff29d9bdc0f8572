/*
 * Notifications posted through ObservableResearch.sendNotification; each must pass
 * isNotificationAllowed and goes through onNotification before reaching each ResearchObserver.
 */
package app.research.device;

public enum ResearchNotification {
    DongleStartedScanning,
    DongleStoppedScanning,
    DisconnectedBroadcast,
    ResearchFragmentStopped,
    ResearchServiceAbandoned,

    GotMinDuration,
    GotMaxDuration,
    ResearchStored,
    ResetResearch,
    ExpectPresentationDataDelay,
    DataDelayFinished,
    PresentationDataDelayStarted,
    RequestCardiogramFastForward,
    StartedSaving,
    AttachedToView,
    ChargerPluggedIn,
    IncompatibleDevice
}
