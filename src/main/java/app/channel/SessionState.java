/*
 * Lifecycle stages of a session with three grouping queries; Finishing counts both as ending and
 * as saving-or-finishing, and every stage after Initialising counts as started.
 */
package app.channel;

public enum SessionState {
    None,
    Initialising,
    Showing,
    Saving,
    Finishing,
    Finished,
    Terminating,
    Terminated;

    /**
     * True for the four closing stages, whether reached by finishing or by terminating.
     */
    public boolean isEnding() {
        switch (this) {
            case Finished:
            case Terminated:
            case Terminating:
            case Finishing:
                return true;
            default:
                return false;
        }
    }

    public boolean isStarted() {
        switch (this) {
            case Initialising:
            case None:
                return false;
            default:
                return true;
        }
    }

    public boolean isSavingOrFinishing() {
        switch (this) {
            case Finishing:
            case Saving:
                return true;
            default:
                return false;
        }
    }
}
