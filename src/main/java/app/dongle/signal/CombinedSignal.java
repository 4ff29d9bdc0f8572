/*
 * Joins float/double conversion and buffer/observer handling into one signal type.
 */
package app.dongle.signal;

public interface CombinedSignal
		extends FloatSignal, SignalBuffer
{

}
