package app.dongle.signal;

/**
 * Operate a signal buffer and attached observers.
 */

public interface SignalBuffer
		extends Signal
{

	@Override
	long getTimestamp();

	@Override
	int getId();

	long getRecordLength();

	ObserverSlots getObservers();

	/**
	 * Shown implementations fill all of buf, from sample 0, with the lead selected in the channel
	 * state.
	 */
	void getSelectedDoubles(double[] buf);

	void setFlagged(boolean flamed);

	/**
	 * @return {@code true} for a buffer that must not be passed on (a window built as discarded);
	 * buffers holding received samples return {@code false}
	 */
	boolean isDiscarded();

	void addObserver(int blockSize,
	                 int position,
	                 Evictable e);

}
