/*
 * Snippet that is not pooled and not reference counted, with one buffer row per lead in the
 * channel state; only the rows for the listed channel indexes are allocated. Leads are derived
 * from rows 0 and 1 scaled without a bias: II and III are the two rows alone, and I, aVR, aVL and
 * aVF are combinations of them. The float and double paths apply the same formulas with
 * getFloatScale and getRawLevel respectively.
 */
package app.dongle.signal;

import app.channel.ChannelState;

/**
 * Reusable DTO: short EKG snippet, to be displayed.
 *
 *
 * Synchronization: non-safe
 *
 *
 * To work correctly requires buffer of size > 1.
 *
 * @see AbstractSignal
 * @see Signal
 * @see FloatSignal
 * @see ComputedLeadSignal
 */

public class IntSignal
		implements CombinedSignal
{

	private final ObserverSlots observers;

	/** buffer */
	private int[][] buffer;

	/**
	 * Package-private, so other classes in this package can set these fields directly.
	 */
	boolean finished;

	long timestamp;
	private ChannelState state;
	int id;

	boolean flagged = false;
	long leadTimestamp;


	public IntSignal(ChannelState channelState,
	                 int buffers,
	                 int[] channels)
	{
		this.state = channelState;
		// Rows for leads missing from channels stay null, and any method reading such a row
		// throws.
		this.buffer = new int[channelState.getLeadCount()][];
		for (int i = 0; i < channels.length; i++) {
			// Each row gets that lead's own buffer size, so rows may differ in length.
			buffer[channels[i]] = new int[channelState.getLeadAt(channels[i]).getBufferSize()];
		}
		// The constructor's buffers argument becomes the id, not a buffer count.
		this.id = buffers;
		// Sized from row 0, so channels must include 0 or this line throws.
		this.observers = new ObserverSlots(buffer[0].length);
	}


	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public int getId()
	{
		return id;
	}


	public void updateTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public void getFloats(Lead lead,
	              float[] samples)
	{
		// The end index is row 0's length; buf must hold that many values.
		getFloatRange(lead, 0, buffer[0].length, samples);
	}


	@Override
	public void getFloatRange(Lead lead,
	              int start,
	              int end,
	              float[] buf)
	{
		// Every lead reads both row 0 and row 1, so both must be allocated, even for II or III.
		int[] ia = buffer[0];
		int[] ib = buffer[1];
		float factor1 = state.leads[0].getFloatScale();
		float factor2 = state.leads[1].getFloatScale();
		switch (lead) {
			case I:
				// Output index j starts at 0, so buf[j] holds sample start + j.
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1 - ib[i] * factor2;
				}
				break;
			case II:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1;
				}
				break;
			case III:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ib[i] * factor2;
				}
				break;
			case aVR:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ib[i] * factor2 / 2 - ia[i] * factor1;
				}
				break;
			case aVL:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1 / 2 - ib[i] * factor2;
				}
				break;
			case aVF:
				for (int i = start, j = 0; i < end; i++, j++) {
					// Example with both scales at 1: row values 10 and 20 give (10 + 20) / 2 = 15.
					buf[j] = (ia[i] * factor1 + ib[i] * factor2) / 2;
				}
				break;
			default:
				// leave
				break;
		}
	}


	@Override
	public void getDoubleRange(Lead lead,
	              int start,
	              int end,
	              double[] buf)
	{
		int[] ia = buffer[0];
		int[] ib = buffer[1];
		// Same formulas as the float path, scaled by getRawLevel instead.
		double factor1 = state.leads[0].getRawLevel();
		double factor2 = state.leads[1].getRawLevel();
		switch (lead) {
			case I:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1 - ib[i] * factor2;
				}
				break;
			case II:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1;
				}
				break;
			case III:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ib[i] * factor2;
				}
				break;
			case aVR:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ib[i] * factor2 / 2 - ia[i] * factor1;
				}
				break;
			case aVL:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = ia[i] * factor1 / 2 - ib[i] * factor2;
				}
				break;
			case aVF:
				for (int i = start, j = 0; i < end; i++, j++) {
					buf[j] = (ia[i] * factor1 + ib[i] * factor2) / 2;
				}
				break;
			default:
				// leave
				break;
		}
	}


	@Override
	public int[][] getBuffer()
	{
		return buffer;
	}

	@Override
	public long getRecordLength()
	{
		// Throws if the state is null; the constructor already requires a non-null state.
		return state.getRecordLength(this);
	}

	@Override
	public ObserverSlots getObservers()
	{
		return observers;
	}

	@Override
	public int getIndex()
	{
		// A fixed index of 0; this class keeps no position.
		return 0;
	}

	@Override
	public int length()
	{
		return buffer[0].length;
	}

	@Override
	public void getSelectedDoubles(double[] buf)
	{
		// Converts the lead selected in the channel state over buf.length samples.
		getDoubleRange(state.getLead(), 0, buf.length, buf);
	}

	@Override
	public void copyFrom(int[][] data)
	{
		for (int channel = 0; channel < data.length; channel++) {
			// Copies element by element; a row longer than the target row, or one the constructor
			// left null, throws.
			for (int j = 0; j < data[channel].length; j++) {
				buffer[channel][j] = data[channel][j];
			}
		}
	}

	@Override
	public boolean isFinished()
	{
		return finished;
	}

	@Override
	public void setFlagged(boolean flamed)
	{
		this.flagged = flamed;
	}

	@Override
	public boolean isDiscarded()
	{
		return false;
	}

	@Override
	public void addObserver(int blockSize,
	                        int position,
	                        Evictable e)
	{
		// blockSize is not used; only the position chooses the slot.
		observers.add(position, e);
	}

	@Override
	public void alignTo(Signal trailingSignal)
	{
		// Sets the lead time to the other signal's timestamp plus lead 0's total size.
		leadTimestamp = trailingSignal.getTimestamp() + state.getLeads()[0].getTotalSize();
	}

	@Override
	public int getLeadOffset()
	{
		return state.getLeads()[0].getTotalSize();
	}

	@Override
	public void finish()
	{
		finished = true;
	}


	@Override
	public int getExtraOffset()
	{
		// Always 0, matching AbstractSignal.
		return 0;
	}


}
