package ru.ixrevia.common.storage.edf;

import java.nio.charset.Charset;

public class AnnotationHeader extends SignalHeader
{
	/** @noinspection CharsetObjectCanBeUsed*/
	public AnnotationHeader(String layoutSample, long recordDurationMillis)
	{
		// The length is counted in UTF-8 bytes, not characters.
		this(layoutSample.getBytes(Charset.forName("UTF-8")).length,
				recordDurationMillis);
	}

	/**
	 * For example, a 1000 ms record with a 20-byte layout gives (10 + 1 + 20 + 3) / 2 = 17
	 * samples.
	 */
	public AnnotationHeader(int layoutLength, long recordDurationMillis)
	{
		// room for the record time stamp and the annotation text, counted in 2-byte samples
		samplesPerRecord = (
				10 +
				Integer.toString((int)(recordDurationMillis / 1000)).length() +
				layoutLength + 3
				) / 2;
		physicalMin = -1;
		physicalMax =  1;
		digitalMin = -32768;
		digitalMax =  32767;
		signalType = SignalType.Annotation;
	}
}
