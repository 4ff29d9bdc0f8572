/*
 * Contract for objects that accept a CombinedSignal listener.
 */
package app.research.device;

import app.dongle.signal.CombinedSignal;

public interface Attachable {
    void attachListener(CombinedSignal listener);
}
