/*
 * Why a ResearchController stopped; NoReason means no reason has been recorded. fromEvent maps the
 * five stop-related ControllerEvents to the constant of the same name, and returns NoReason for
 * UpdateFilterConfiguration, FiltersUpdated and DongleAlreadyScanning.
 */
package app.research.device;

public enum StopReason {
    NoReason,
    BadData,
    DisconnectedWhileCommunicating,
    ShouldReconnectDevice,
    BadAccessCode,
    DongleStoppedScanning;

    public static StopReason fromEvent(ControllerEvent event) {
        switch (event) {
            case BadData:
                return StopReason.BadData;
            case DisconnectedWhileCommunicating:
                return StopReason.DisconnectedWhileCommunicating;
            case DongleStoppedScanning:
                return StopReason.DongleStoppedScanning;
            case ShouldReconnectDevice:
                return StopReason.ShouldReconnectDevice;
            case BadAccessCode:
                return StopReason.BadAccessCode;
        }
        return StopReason.NoReason;
    }
}
