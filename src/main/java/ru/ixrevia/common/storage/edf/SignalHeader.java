/*
 * Holds one signal's EDF header values and renders them as the strings EdfHeader writes; a missing
 * transducer, dimension or prefilter becomes a single space, and a missing label becomes X.
 * getTypeLabel prefixes ECG labels with the type name and replaces the label entirely for
 * annotation signals.
 */
package ru.ixrevia.common.storage.edf;

import java.util.Locale;

public class SignalHeader
{
	protected String label;
	protected SignalType signalType;
	protected String transducer;
	protected double physicalMin;
	protected double physicalMax;
	protected int digitalMin;
	protected int digitalMax;
	protected String prefilter;
	protected String physicalDimension;
	protected int samplesPerRecord;

	public String getDigitalMax()
	{
		return Integer.toString(digitalMax);
	}

	public String getDigitalMin()
	{
		return Integer.toString(digitalMin);
	}

	public String getTypeLabel()
	{
		String l = getLabel();

		// E.g. label Lead_I of type ECG gives ECG_Lead_I; a null signalType makes this switch
		// throw NullPointerException.
		switch (signalType) {
			case ECG:
				l = signalType.getLabel() + "_" + l;
				break;
			case Annotation:
				l = signalType.getLabel();
				break;
			default:
				throw new RuntimeException(
						"not implemented for signal type " +
								signalType.name());
		}

		return l;
	}

	public int getSamplesPerRecord()
	{
		return samplesPerRecord;
	}

	public String samplesPerRecordString()
	{
		return Integer.toString(samplesPerRecord);
	}

	public String getPhysicalDimension()
	{
		// A single space pads to the same eight spaces in writePadded as an empty string would.
		return physicalDimension == null ? " " : physicalDimension;
	}

	public String getPhysicalMaxString()
	{
		// Physical extremes print with one decimal, e.g. -1 gives -1.0 and 3.25 gives 3.3.
		return String.format(Locale.US, "%.1f", physicalMax);
	}

	public String getPhysicalMinString()
	{
		return String.format(Locale.US, "%.1f", physicalMin);
	}

	public String getPrefilter()
	{
		return prefilter == null ? " " : prefilter;
	}

	public String getLabel()
	{
		return label == null ? "X" : label;
	}

	public String getTransducer()
	{
		return transducer == null ? " " : transducer;
	}

	public void setPhysicalMax(double physicalMax)
	{
		this.physicalMax = physicalMax;
	}

	public void setPhysicalMin(double physicalMin)
	{
		this.physicalMin = physicalMin;
	}

	public void setDigitalMax(int digitalMax)
	{
		this.digitalMax = digitalMax;
	}

	public void setDigitalMin(int digitalMin)
	{
		this.digitalMin = digitalMin;
	}

	public void setSamplesPerRecord(int samplesPerRecord)
	{
		this.samplesPerRecord = samplesPerRecord;
	}

	public void setPhysicalDimension(String physicalDimension)
	{
		this.physicalDimension = physicalDimension;
	}

	public void setPrefilter(String prefilter)
	{
		this.prefilter = prefilter;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setSignalType(SignalType signalType)
	{
		this.signalType = signalType;
	}
}
