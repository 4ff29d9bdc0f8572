/*
 * Builds the byte payload of an EDF+ annotation signal for one data record, sized in 2-byte
 * samples through SampleBuffer. The constructor writes the time-keeping entry, the record offset
 * with empty text, and addAnnotation appends further text. terminate, which toBytes calls, closes
 * the entry with a zero byte and resets firstEntry so the next write starts a new entry with its
 * own onset.
 */
package ru.ixrevia.common.storage.edf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public class AnnotationBuffer extends SampleBuffer
{
	private static final Charset CHARSET = Charset.forName("UTF-8");
	boolean firstEntry = true;

	public AnnotationBuffer(int maxTextSize, long recordOffset)
	{
		super(maxTextSize);

		writeAnnotation("", recordOffset, 0);
	}

	/**
	 * Only the first text after a reset gets the onset prefix; later texts join the same entry,
	 * each ended by 0x14. Returns false and writes nothing when the bytes would not fit, and the
	 * strict comparison leaves at least one byte free for terminate's zero.
	 */
	private boolean writeAnnotation(String text, long offset, long duration)
	{
		StringBuilder sb = new StringBuilder();

		// the first entry carries the onset, an optional 0x15-prefixed duration and a 0x14 separator
		if (firstEntry) {
			sb.append(formatTime(offset));
			if (duration != 0) {
				sb.append((char) 0x15);
				// Whole seconds print as an integer, e.g. 2000 ms gives 2; otherwise three
				// decimals, e.g. 1500 ms gives 1.500.
				if (duration % 1000 == 0)
					sb.append(duration / 1000);
				else sb.append(String.format(
						Locale.US, "%.3f", duration / 1e3f));
			}

			sb.append((char) 0x14);
		}

		byte[] data = sb.append(text).append((char) 0x14).toString()
				.getBytes(CHARSET);

		if (data.length + buffer.position() < buffer.limit()) {
			buffer.put(data);
			firstEntry = false;
			return true;
		}

		return false;
	}

	/**
	 * Onsets always carry a sign: 3000 ms gives +3, 1250 ms gives +1.250.
	 */
	private String formatTime(long millis)
	{
		if (millis % 1000 == 0)
			return String.format(Locale.US, "%+d", millis / 1000);

		return String.format(Locale.US, "%+.3f", millis / 1e3);
	}

	@Override
	public byte[] toBytes()
	{
		terminate();
		return super.toBytes();
	}

	public boolean addAnnotation(String text, long offset, long duration)
	{
		return writeAnnotation(text, offset, duration);
	}

	public void terminate()
	{
		// close the current entry with a zero byte unless it already ends with one
		if (!firstEntry && buffer.position() < buffer.limit() &&
				buffer.get(buffer.position() - 1) != 0)
			buffer.put((byte) 0);

		firstEntry = true;
	}
}
