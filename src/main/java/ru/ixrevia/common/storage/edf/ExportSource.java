/*
 * Feeds an export: gives the header and per-signal sample counts up front, then yields one array
 * of per-signal buffers for each data record.
 */
package ru.ixrevia.common.storage.edf;

import java.util.Iterator;

public interface ExportSource
		extends Iterator<SampleBuffer[]>
{
	EdfHeader getHeader();

	int getSignalCount();

	int getSampleCount(int signal);
}
