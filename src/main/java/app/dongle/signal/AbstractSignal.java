/*
 * Pooled, reference-counted snippet of raw samples stored as int[channels][samples]; subclasses
 * supply the lead conversion in getFloatRange and getDoubleRange. setConfig attaches the channel
 * state and back-dates the timestamp, and that state must be set before the methods that read it.
 * release() returns the object to its pool once the counter reports the last holder gone, and
 * reset() clears the metadata so a recycled object starts fresh.
 */
package app.dongle.signal;

import java.util.Locale;

import app.channel.ChannelState;
import app.dongle.Factories;
import app.util.ObjectPool;
import app.util.ReferenceCounted;

import ru.ixrevia.transport.device.DeviceSession;

/**
 * Reusable DTO: short signal snippet, to be displayed.
 *
 *
 * Synchronization: non-safe
 * Reference counter: yes
 *
 *
 * To work correctly requires buffer of size > 1.
 *
 * @see IntSignal
 * @see FloatSignal
 * @see Signal
 * @see ComputedLeadSignal
 */

public abstract class AbstractSignal
		implements DeviceSession
{

	/** current snippet dimensions */
	protected final int samples, channels;

	/**
	 * One slot per sample position, so the slot count equals snippetSize.
	 */
	protected final ObserverSlots observers;

	/** buffer */
	protected int[][] buffer;

	/**
	 * Set by finish() and cleared only by reset().
	 */
	private boolean finished;

	protected ChannelState state;

	protected final ReferenceCounted refCounter;
	protected boolean flagged;

	protected long timestamp;
	protected long leadTimestamp;
	protected int id;
	private final ObjectPool<AbstractSignal> pool;

	protected int index;
	protected boolean open;


	public AbstractSignal(int buffers,
	                      int snippetSize,
	                      ObjectPool<? extends AbstractSignal> pool)
	{
		// Each instance gets its own counter from the shared factory, so acquire and release pairs
		// are tracked per object.
		this.refCounter = Factories.counterFactory.create();
		this.flagged = false;
		this.index = 0;
		this.open = true;

		// The first dimension is the channel count and the second the sample count; channels and
		// samples record the same sizes.
		this.buffer = new int[buffers][snippetSize];
		this.channels = buffers;
		this.samples = snippetSize;
		//noinspection unchecked
		this.pool = (ObjectPool<AbstractSignal>) pool;
		this.observers = new ObserverSlots(snippetSize);
	}


	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public void acquire()
	{
		refCounter.acquire();
	}

	@Override
	public void getFloats(Lead lead, float[] samples)
	{
		// Converts the whole snippet, so samples must have room for buffer[0].length values.
		getFloatRange(lead, 0, buffer[0].length, samples);
	}

	@Override
	public int[][] getBuffer()
	{
		return buffer;
	}

	@Override
	public long getRecordLength()
	{
		// Throws if setConfig was never called or reset() cleared the state.
		return state.getRecordLength(this);
	}

	@Override
	public void setMode(int mode)
	{
		id = mode;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public ObserverSlots getObservers()
	{
		return observers;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public int length()
	{
		return buffer[0].length;
	}

	@Override
	public void getSelectedDoubles(double[] buf)
	{
		// The end index is buf.length, so buf must not be longer than a channel row.
		getDoubleRange(state.getLead(), 0, buf.length, buf);
	}

	@Override
	public void copyFrom(int[][] data)
	{
		for (int channel = 0; channel < data.length; channel++) {
			// Copies only data[channel].length values, so a shorter row leaves the rest of the old
			// samples in place; more rows than the buffer holds throws.
			System.arraycopy(data[channel], 0, buffer[channel], 0, data[channel].length);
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
	public void release()
	{
		// Recycles only when the counter reports the release as final and a pool was given;
		// without a pool the object is just dropped.
		if (refCounter.release() && pool != null) {
			pool.recycle(this);
		}
	}

	@Override
	public void alignTo(Signal trailingSignal)
	{
		// Sets the lead time to the other signal's timestamp plus the total size of lead 0.
		leadTimestamp = trailingSignal.getTimestamp() + state.getLeads()[0].getTotalSize();
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "%s : #%d", this.getClass().getSimpleName(), id);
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


	/* */

	public void reset()
	{
		// Clears metadata and observers but not the sample buffer, which the next copyFrom
		// overwrites.
		id = 0;
		timestamp = 0;
		leadTimestamp = 0;
		state = null;
		index = 0;
		refCounter.reset();
		finished = false;
		flagged = false;
		open = true;
		if (observers != null) {
			observers.clear();
		}
	}


	@Override
	public int getExtraOffset()
	{
		return 0;
	}


	/**
	 * Supply requested lead signal as {@code double} values.
	 *
	 * @param lead one of signals
	 * @param from first sample
	 * @param end  end of the sample range, exclusive
	 * @param buf  output array
	 */
	@Override
	public abstract void getDoubleRange(Lead lead,
	                                    int from,
	                                    int end,
	                                    double[] buf);


	public void setEnabled(boolean enabled)
	{
		this.open = enabled;
	}


	@Override
	public void setConfig(ChannelState aChannelState)
	{
		this.state = aChannelState;
		// Example: at 10000 ms with a lead-0 total size of 250 the timestamp becomes 9750; a null
		// state subtracts 15 instead.
		this.timestamp = System.currentTimeMillis() - (aChannelState == null
		                                               ? 15
		                                               : aChannelState.getLeads()[0].getTotalSize());
	}


	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}


}
