/*
 * A fixed-capacity circular store with one float lane per channel and one extra Object lane for
 * per-sample tags. All lanes share a single readIndex, but each lane has its own writeIndex and
 * filled count, and available is the smallest filled count across lanes. Writes first call
 * ensureCapacity. That grows the arrays up to maxCapacity, moving live data to start at index 0.
 * If that is still not enough, it drops the oldest samples and marks the gap with a Segment in the
 * tag lane. read copies the oldest available samples out of every lane into a ReadBatch. All
 * public mutators are synchronized on the buffer.
 */
package ru.ixrevia.common.buffer;

import java.util.ArrayList;
import java.util.List;

public class RingBuffer {
	public static class Segment {
		public final int length;

		public Segment(final int length) {
			super();
			this.length = length;
		}
	}

	protected final float[][] buffers;
	protected Object[] objects;
	/**
	 * One entry per channel, plus a last entry at index channels for the tag lane; the same layout
	 * is used by writeIndex.
	 */
	protected final int[] filled;
	final int[] writeIndex;
	int capacity;
	protected int maxCapacity = 20000;
	/**
	 * Shared by every lane, so all lanes must advance together; read and allocateSegment are the
	 * only places that move it forward.
	 */
	volatile int readIndex = 0;
	/**
	 * Kept as the minimum of filled over all lanes, so a sample counts as readable only once every
	 * channel and the tag lane hold it.
	 */
	volatile int available = 0;
	final int channels;

	public RingBuffer(final int capacity, final int maxCapacity, final int channels) {
		super();
		this.capacity = capacity;
		this.maxCapacity = maxCapacity;
		this.channels = channels;
		buffers = new float[channels][capacity];
		objects = new Object[capacity];
		filled = new int[channels + 1];
		writeIndex = new int[channels + 1];
	}

	private void writeFloats(final int ch, final float[] data) {
		final int count = data.length;
		final int wi = writeIndex[ch];
		final int w_final = wi + count;
		// Strictly less, so a write that ends exactly at capacity takes the wrapping branch. For
		// example, with capacity 100, writeIndex 90 and 10 floats, part1 is 10, part2 is 0, and
		// writeIndex becomes 0.
		if (w_final < capacity) {
			System.arraycopy(data, 0, buffers[ch], writeIndex[ch], count);
			writeIndex[ch] = w_final;
		} else {
			final int part1 = buffers[ch].length - writeIndex[ch];
			final int part2 = count - part1;
			System.arraycopy(data, 0, buffers[ch], writeIndex[ch], part1);
			System.arraycopy(data, part1, buffers[ch], 0, part2);
			writeIndex[ch] = w_final - capacity;
		}
		filled[ch] += count;
	}

	private void writeObjects(final Object[] data) {
		final int count = data.length;
		// Unlike writeFloats, wi here is already the end position, not the start.
		final int wi = writeIndex[channels] + count;
		if (wi < capacity) {
			System.arraycopy(data, 0, objects, writeIndex[channels], count);
			writeIndex[channels] = wi;
		} else {
			final int part1 = objects.length - writeIndex[channels];
			final int part2 = count - part1;
			System.arraycopy(data, 0, objects, writeIndex[channels], part1);
			System.arraycopy(data, part1, objects, 0, part2);
			writeIndex[channels] = wi - capacity;
		}
		filled[channels] += count;
	}

	private void ensureCapacity(final int capacity_required) {
		if (capacity_required <= capacity) {
			return;
		}
		// Clamped to maxCapacity. With capacity 100, maxCapacity 150 and a requirement of 180, the
		// lanes grow to 150, and the remaining 30 are made room for by allocateSegment below.
		int new_capacity = capacity_required < maxCapacity ? capacity_required : maxCapacity;
		if (new_capacity > this.capacity) {
			for (int i = 0; i < this.channels; i++) {
				resizeChannel(i, new_capacity);
			}
			// Resizing moves every lane's oldest sample to index 0, which is why readIndex is
			// reset right after.
			compactObjects(new_capacity);
			this.readIndex = 0;
			this.capacity = new_capacity;
		}
		if (this.capacity < capacity_required) {
			allocateSegment(capacity_required - this.capacity);
		}
	}

	// Drops the oldest samples and marks the gap with a Segment at the new read position.
	private void allocateSegment(final int length) {
		Segment segment = null;
		// When a gap marker already sits at the old read position, its length is merged into the
		// new one, so consecutive drops become one Segment rather than a chain.
		if (objects[readIndex] != null) {
			if (objects[readIndex] instanceof Segment) {
				segment = new Segment(((Segment) objects[readIndex]).length + length);
			} else if (objects[readIndex] instanceof List) {
				List<Segment> segments = (List<Segment>) objects[readIndex];
				for (Object o : segments) {
					if (o instanceof Segment) {
						segment = new Segment(((Segment) o).length + length);
						segments.remove(o);
						break;
					}
				}
			}
		}
		if (segment == null) {
			segment = new Segment(length);
		}
		readIndex += length;
		if (readIndex >= capacity) {
			readIndex = readIndex % capacity;
		}
		addSegment(readIndex, segment);
		// Lanes holding fewer than length samples are emptied, and their write position is snapped
		// to the new read position so their next write lines up with the other lanes.
		for (int i = 0; i < filled.length; i++) {
			filled[i] -= length;
			if (filled[i] < 0) {
				filled[i] = 0;
				writeIndex[i] = readIndex;
			}
		}
	}

	private void addSegment(final int index, final Object segment) {
		// A slot can already hold a tag or a Segment; the second item turns the slot into a List
		// holding both.
		if (objects[index] == null)
			objects[index] = segment;
		else if (objects[index] instanceof List) {
			((List) objects[index]).add(segment);
		} else {
			List<Object> l = new ArrayList<Object>(channels);
			l.add(objects[index]);
			l.add(segment);
			objects[index] = l;
		}
	}

	private void compactObjects(final int new_capacity) {
		Object[] compacted = new Object[new_capacity];
		// Data is treated as wrapped when the write position is at or before the read position;
		// readIndex 0 is excluded because then the data is one unbroken run starting at 0.
		if (writeIndex[channels] <= readIndex && readIndex != 0) {
			int part1 = objects.length - readIndex;
			int part2 = filled[channels] - part1;
			System.arraycopy(objects, readIndex, compacted, 0, part1);
			System.arraycopy(objects, 0, compacted, part1, part2);
		} else {
			System.arraycopy(objects, readIndex, compacted, 0, filled[channels]);
		}
		writeIndex[channels] = filled[channels];
		objects = compacted;
	}

	private void resizeChannel(final int ch, final int new_capacity) {
		float[] resized = new float[new_capacity];
		// Same wrap test and two-part copy as compactObjects, applied to one float lane.
		if (writeIndex[ch] <= readIndex && readIndex != 0) {
			int part1 = buffers[ch].length - readIndex;
			int part2 = filled[ch] - part1;
			System.arraycopy(buffers[ch], readIndex, resized, 0, part1);
			System.arraycopy(buffers[ch], 0, resized, part1, part2);
		} else {
			System.arraycopy(buffers[ch], readIndex, resized, 0, filled[ch]);
		}
		writeIndex[ch] = filled[ch];
		buffers[ch] = resized;
	}

	private void updateAvailable() {
		available = filled[0];
		for (int i = 1; i < filled.length; i++) {
			if (available > filled[i]) {
				available = filled[i];
			}
		}
	}

	public synchronized void writeChannel(final int ch, final float[] data) {
		ensureCapacity(filled[ch] + data.length);
		writeFloats(ch, data);
		updateAvailable();
	}

	public synchronized void writeObjectsSynced(final Object[] data) {
		ensureCapacity(filled[channels] + data.length);
		writeObjects(data);
		updateAvailable();
	}

	public synchronized void writeAll(final Object[] objects, final float[]... data) {
		// The sample count comes from the first channel's array, or from the tags when there are
		// no channels. Every array passed is expected to have that same length.
		int count = data.length > 0 ? data[0].length : objects.length;
		// Capacity is checked against channel 0 only, relying on all lanes being equally filled
		// when writeAll is used.
		ensureCapacity(filled[0] + count);
		for (int i = 0; i < channels; i++) {
			writeFloats(i, data[i]);
		}
		writeObjects(objects);
		updateAvailable();
	}

	public synchronized void clear() {
		for (int i = 0; i <= channels; i++) {
			filled[i] = writeIndex[i] = 0;
		}
		this.readIndex = 0;
		this.available = 0;
	}

	public int getAvailable() {
		return this.available;
	}

	public synchronized void read(int count, final ReadBatch row) {
		// Asking for more than is available is silently clamped; row.count reports how many
		// samples were actually copied.
		if (count > this.available) {
			count = this.available;
		}
		int rEnd = readIndex + count;
		// Strictly less, so a read ending exactly at capacity goes through the split path with p2
		// = 0 and leaves readIndex at 0.
		if (rEnd < capacity) {
			for (int ch = 0; ch < this.channels; ch++) {
				System.arraycopy(this.buffers[ch], this.readIndex, row.data[ch], 0, count);
			}
			System.arraycopy(this.objects, this.readIndex, row.tags, 0, count);
			this.readIndex += count;
		} else {
			final int p1 = capacity - this.readIndex;
			final int p2 = count - p1;
			for (int ch = 0; ch < this.channels; ch++) {
				System.arraycopy(this.buffers[ch], this.readIndex, row.data[ch], 0, p1);
				System.arraycopy(this.buffers[ch], 0, row.data[ch], p1, p2);
			}
			System.arraycopy(this.objects, this.readIndex, row.tags, 0, p1);
			System.arraycopy(this.objects, 0, row.tags, p1, p2);
			this.readIndex = p2;
		}
		this.available -= count;
		// filled is reduced by count on every lane, including the tag lane at index channels.
		for (int ch = 0; ch <= channels; ch++)
			this.filled[ch] -= count;
		row.count = count;
	}
}
