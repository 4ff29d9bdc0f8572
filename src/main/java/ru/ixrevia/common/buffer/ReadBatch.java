/*
 * Holds one read's worth of samples: one float row per output lead of the layout, plus one tag
 * slot per sample. RingBuffer.read fills the rows and the tags from index 0 and sets count to the
 * number of valid entries.
 */
package ru.ixrevia.common.buffer;

import app.channel.ChannelProcessor;

public class ReadBatch {
	public float[][] data;
	public Object[] tags;
	public int capacity = -1;
	public int count;
	final ChannelProcessor layout;

	public ReadBatch(final ChannelProcessor layout, final int capacity) {
		this.capacity = capacity;
		this.layout = layout;
		this.data = new float[layout.getOutputLeads().length][capacity];
		this.tags = new Object[capacity];
	}

	/**
	 * Grows only, and reallocates both data and tags, so anything already stored is lost; call it
	 * before a read, not after.
	 */
	public void ensureCapacity(final int required) {
		if (this.capacity < required) {
			int channels = this.data.length;
			this.capacity = required;
			this.data = new float[channels][required];
			this.tags = new Object[this.capacity];
		}
	}

	public void copyInto(final float[][] source, final int destOffset, final int srcOffset, final int length) {
		// Hands the copy to the layout's filterSamples, which writes into this batch's rows at
		// destOffset.
		layout.filterSamples(this.data, destOffset, source, srcOffset, length);
	}
}
