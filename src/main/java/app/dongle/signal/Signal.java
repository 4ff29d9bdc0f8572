package app.dongle.signal;

/**
 * Hold signals snippet and operate its state.
 * {@link AbstractSignal} - pooled signal for consumption.
 *
 */

public interface Signal
{

	long getTimestamp();

	int getId();

	/**
	 * Converts int values from the signal channel to the {@code float} values.
	 *
	 * @param lead    one of signals
	 * @param samples output array in which the signal samples are returned
	 */
	void getFloats(Lead lead, float[] samples);

	int getIndex();

	/**
	 * Sample count of channel 0 in the shown implementations.
	 */
	int length();

	/**
	 * Gets signal end-of-data flag.
	 * @return {@code true} once {@link #finish()} was called
	 */
	boolean isFinished();

	/**
	 * Shown implementations set the lead timestamp to newSignal's timestamp plus the zeroth lead
	 * offset.
	 */
	void alignTo(Signal newSignal);

	/** @return offset of the zeroth lead */
	int getLeadOffset();

	void finish();

	int getExtraOffset();

}
