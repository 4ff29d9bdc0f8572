/*
 * Holds and serializes the EDF header: a 256-byte general block followed by 256 bytes per signal.
 * write emits the general fields in FIELD_SIZES_A order, then each per-signal field for every
 * signal in turn, padding each value with spaces or cutting it to its width. setPatient,
 * setRecording and setSignals must be called before write, since write dereferences each of them.
 */
package ru.ixrevia.common.storage.edf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EdfHeader
{
	/**
	 * Widths of the ten general header fields; they sum to 256 bytes.
	 */
	static final int[] FIELD_SIZES_A = {8, 80, 80, 8, 8, 8, 44, 8, 8, 4};
	/**
	 * Widths of the ten per-signal fields; they also sum to 256, so the header is 256 * (1 +
	 * signal count) bytes, matching headerSizeString.
	 */
	private static final int[] FIELD_SIZES_B = {16, 80, 8, 8, 8, 8, 8, 80, 8, 32};

	boolean edfPlus = true;
	ChannelLabel patient;
	RecordingInfo recording;
	Long startDate;
	int numberOfRecords;
	long duration;
	SignalHeader[] signals;

	private String durationString()
	{
		// Record duration in seconds with three decimals, e.g. 250 ms gives 0.250.
		return String.format(Locale.US, "%.03f", duration / 1e3);
	}

	private String headerSizeString()
	{
		return Integer.toString(256 + signals.length * 256);
	}

	private String numberOfRecordsString()
	{
		return Integer.toString(numberOfRecords);
	}

	private String numberOfSignalsString()
	{
		return Integer.toString(signals.length);
	}

	private String startDateString()
	{
		// Formats the epoch-millisecond start as dd.mm.yy in the default time zone;
		// startTimeString does the same for hh.mm.ss.
		return String.format(Locale.US, "%td.%tm.%ty", startDate, startDate, startDate).toUpperCase();
	}

	private String startTimeString()
	{
		return String.format(Locale.US, "%tH.%tM.%tS", startDate, startDate, startDate).toUpperCase();
	}

	private String versionString()
	{
		return Integer.toString(0);
	}

	/**
	 * Encodes as US-ASCII, writes at most size bytes, then pads with spaces: a 3-byte value in an
	 * 8-byte field gets 5 spaces. The loop starts at bytes.length, so a value that was cut gets no
	 * padding.
	 */
	private void writePadded(OutputStream stream, String string, int size) throws IOException
	{
		byte[] bytes;
		try {
			bytes = string.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		stream.write(bytes, 0, Math.min(bytes.length, size));
		for (int i = bytes.length; i < size; ++i)
			stream.write(' ');
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setNumberOfRecords(int numberOfRecords)
	{
		this.numberOfRecords = numberOfRecords;
	}

	public void setSignals(SignalHeader[] signals)
	{
		this.signals = signals;
	}

	public void setPatient(ChannelLabel patient)
	{
		this.patient = patient;
	}

	public void setRecording(RecordingInfo recording)
	{
		this.recording = recording;
		// startDate becomes -1 when the recording has no start date.
		this.startDate = recording.getStartDate();
	}

	public void write(OutputStream stream) throws IOException
	{
		writePadded(stream, versionString(), FIELD_SIZES_A[0]);
		writePadded(stream, patient.toString(), FIELD_SIZES_A[1]);
		writePadded(stream, recording.toString(), FIELD_SIZES_A[2]);
		writePadded(stream, startDateString(), FIELD_SIZES_A[3]);
		writePadded(stream, startTimeString(), FIELD_SIZES_A[4]);
		writePadded(stream, headerSizeString(), FIELD_SIZES_A[5]);
		// EDF+C marks a continuous recording and EDF+D a discontinuous one, written into the
		// 44-byte reserved field.
		writePadded(stream, edfPlus ? "EDF+C" : "EDF+D", FIELD_SIZES_A[6]);
		writePadded(stream, numberOfRecordsString(), FIELD_SIZES_A[7]);
		writePadded(stream, durationString(), FIELD_SIZES_A[8]);
		writePadded(stream, numberOfSignalsString(), FIELD_SIZES_A[9]);

		// Per-signal fields are written column by column: every signal's value for one field
		// before the next field begins.
		for (SignalHeader signal : signals)
			writePadded(stream, signal.getTypeLabel(), FIELD_SIZES_B[0]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getTransducer(), FIELD_SIZES_B[1]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getPhysicalDimension(), FIELD_SIZES_B[2]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getPhysicalMinString(), FIELD_SIZES_B[3]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getPhysicalMaxString(), FIELD_SIZES_B[4]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getDigitalMin(), FIELD_SIZES_B[5]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getDigitalMax(), FIELD_SIZES_B[6]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.getPrefilter(), FIELD_SIZES_B[7]);

		for (SignalHeader signal : signals)
			writePadded(stream, signal.samplesPerRecordString(), FIELD_SIZES_B[8]);

		// The 32-byte reserved field is written as spaces only.
		for (SignalHeader signal : signals)
			writePadded(stream, "", FIELD_SIZES_B[9]);
	}

	public long getDuration()
	{
		return this.duration;
	}

	public int getNumberOfRecords()
	{
		return this.numberOfRecords;
	}

	public SignalHeader[] getSignals()
	{
		return signals;
	}
}
