/*
 * A fixed-capacity array of doubles filled from index 0, with writePos as the count. Adding past
 * capacity throws ArrayIndexOutOfBoundsException.
 */
package ru.ixrevia.common.ecg.wavelet;

public class SampleBuffer {
	public double[] samples;
	protected volatile int writePos;

	public SampleBuffer(int capacity) {
		samples = new double[capacity];
	}

	public void add(double sample) {
		samples[writePos++] = sample;
	}

	public void clear() {
		writePos = 0;
	}

	public void copyFrom(SampleBuffer other) {
		System.arraycopy(other.samples, 0, samples, 0, samples.length);
		writePos = other.writePos;
	}

	public int capacity() {
		return samples.length;
	}

	/**
	 * Drops the oldest samplesCount entries by shifting the rest to the front. A count larger than
	 * size() leaves the buffer unchanged.
	 */
	public void discardFirst(int samplesCount) {
		if (writePos < samplesCount)
			return;

		writePos -= samplesCount;
		System.arraycopy(samples, samplesCount, samples, 0, writePos);
	}

	public int size() {
		return writePos;
	}
}
