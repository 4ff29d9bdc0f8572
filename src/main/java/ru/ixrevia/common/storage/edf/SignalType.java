/*
 * Lists the signal kinds the EDF writer handles and maps each to the label text written into the
 * signal header.
 */
package ru.ixrevia.common.storage.edf;

public enum SignalType
{
	ECG, Annotation;

	public String getLabel()
	{
		switch (this) {
			case ECG:
				return "ECG";
			case Annotation:
				return "EDF Annotations";
		}

		// Reached only if a constant has no case in the switch above.
		throw new UnsupportedOperationException(
				"not implemented for signal type " + name());
	}
}
