/*
 * A RingBuffer sized to a channel's output leads and fed from Signal objects. Multi-lead
 * FloatSignals are unpacked into one scratch row per lead and written together with their observer
 * tags. Other signals fill a single channel through scratch row 0. pushAll stamps lastUpdate after
 * a batch, and getBufferedTime uses that stamp to estimate how many samples remain once latency
 * and elapsed time are taken into account.
 */
package ru.ixrevia.common.buffer;

import app.channel.ChannelState;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.Signal;
import app.dongle.signal.SignalBuffer;

import java.util.List;

public class StreamBuffer extends RingBuffer {
	public final Lead[] sources;
	public final Lead[] sinks;
	protected final ChannelState owner;
	float rate;
	int latency;
	volatile long lastUpdate;
	float[][] scratch;
	private Object[] cachedTags;

	public StreamBuffer(final ChannelState owner) {
		// Capacity and maxCapacity are both 60000, so the buffer never grows past its initial
		// size. Overflowing writes drop the oldest samples instead.
		super(60000, 60000, owner.getOutputLeads().length);
		this.sources = owner.getOutputLeads();
		this.sinks = owner.getProcessor().getInputLeads();
		this.owner = owner;
		// Every channel's scratch row has lead 0's bufferSize, so each pushed block is expected to
		// have that length.
		this.scratch = new float[this.sources.length][owner.getLeadAt(0).bufferSize];
		// Divided by 1000 so that getBufferedTime can multiply it directly by elapsed
		// milliseconds.
		this.rate = (float) owner.getFirstLead().getRate() / 1000f;
	}

	public void pushAll(final List<? extends SignalBuffer> signals) {
		for (int i = 0; i < signals.size(); i++) {
			push(signals.get(i));
		}
		this.lastUpdate = System.currentTimeMillis();
	}

	public void push(final Signal signal) {
		if (signal instanceof FloatSignal) {
			pushSynced((FloatSignal) signal);
		} else {
			int channel = signal.getId();
			// Single-channel path: scratch row 0 is reused for every channel, and tags are written
			// only when this is the channel reported by getLeadIndex.
			signal.getFloats(this.owner.getLeadAt(channel).getLead(), this.scratch[0]);
			super.writeChannel(channel, this.scratch[0]);
			if (channel == this.owner.getLeadIndex()) {
				writeObjectsSynced(((SignalBuffer) signal).getObservers().slots);
			}
		}
	}

	public synchronized void pushSynced(final FloatSignal signal) {
		for (int ch = 0; ch < this.channels; ch++) {
			signal.getFloats(this.sources[ch], this.scratch[ch]);
		}
		Object[] tags;
		if (signal instanceof SignalBuffer) {
			tags = ((SignalBuffer) signal).getObservers().slots;
		} else {
			// Non-buffer signals get a shared array of null tags, sized to the scratch row once
			// and reused on every push.
			if (this.cachedTags == null)
				this.cachedTags = new Object[this.scratch[0].length];
			tags = this.cachedTags;
		}
		super.writeAll(tags, this.scratch);
		// Resets lastUpdate, so getBufferedTime returns 0 until pushAll stamps the time again
		// after its batch.
		this.lastUpdate = 0;
	}

	public int getBufferedTime() {
		if (this.lastUpdate == 0) {
			return 0;
		}
		// With available 500, latency 200, rate 0.25 and 400 ms elapsed, dt is 100 and the result
		// is 500 - (200 - 100) = 400.
		int dt = (int) ((System.currentTimeMillis() - this.lastUpdate) * this.rate);
		return this.available - (this.latency - dt);
	}

	public ChannelState getOwner() {
		return this.owner;
	}

	public void setLatency(final int latency) {
		this.latency = latency;
	}

	/**
	 * rate is not set here and stays 0, so getBufferedTime's dt is always 0 for buffers built this
	 * way.
	 */
	public StreamBuffer(final ChannelState owner, final int capacity) {
		super(capacity, capacity, owner.getOutputLeads().length);
		this.owner = owner;
		this.sources = owner.getOutputLeads();
		this.sinks = owner.getProcessor().getInputLeads();
		this.scratch = new float[this.sources.length][owner.getLeadAt(0).bufferSize];
	}
}
