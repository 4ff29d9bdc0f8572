/*
 * Fills a fixed block of per-lead samples from read batches; readPos keeps where the last copy
 * began, and reset rewinds once isFull reports the block full.
 */
package ru.ixrevia.common.cardiogram.drawing;

import ru.ixrevia.common.buffer.ReadBatch;
import app.channel.ChannelState;

public class SampleBuffer {
	final ChannelState recording;
	final float[][] samples;

	final int chunkSize;

	int readPos, writePos;

	public SampleBuffer(int bufferSize, ChannelState recording) {
		int leadCount = recording.getProcessor().getOutputLeads().length;
		this.recording = recording;
		this.chunkSize = bufferSize / 2;
		this.samples = new float[leadCount][bufferSize];
	}

	public int readFrom(ReadBatch batch, int offset) {
		// Copies only what fits: 300 left in a batch with room for 150 copies 150, returned so the
		// caller can resume.
		int toRead = Math.min(batch.count - offset, samples[0].length - writePos);
		batch.copyInto(samples, offset, writePos, toRead);

		readPos = writePos;
		writePos += toRead;

		return toRead;
	}

	public void reset() {
		writePos = readPos = 0;
	}

	public boolean isFull() {
		return samples[0].length == writePos;
	}

}
