/*
 * Holds one signal's samples for a record as little-endian 16-bit values, two bytes per sample;
 * toBytes returns the whole backing array regardless of position.
 */
package ru.ixrevia.common.storage.edf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SampleBuffer
{
	protected final ByteBuffer buffer;

	public SampleBuffer(int layoutSize)
	{
		buffer = ByteBuffer.allocate(layoutSize * 2).order(ByteOrder.LITTLE_ENDIAN);
	}

	public SampleBuffer(int[] data)
	{
		buffer = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		fill(data);
	}

	public byte[] toBytes()
	{
		return buffer.array();
	}

	/**
	 * Each int is cut to 16 bits, e.g. 40000 is stored as -25536; clearing first resets the
	 * position so the buffer can be refilled for each record.
	 */
	public void fill(int[] data)
	{
		((Buffer) buffer).clear();
		for (int sample : data)
			buffer.putShort((short) sample);
	}
}
