/*
 * Writes an EDF export off the main thread: opens the ExportFile stream, writes the source's
 * header, then writes each record the source yields and publishes progress as records done over
 * the header's record count. doInBackground returns the file on success, the IOException on
 * failure, or null on cancellation, and onPostExecute routes each to the matching ExportCallback
 * method.
 */
package ru.ixrevia.common.storage.edf;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ixrevia.common.storage.ExportFile;

public class ExportTask extends AsyncTask<Object, Float, Object>
{
	final ExportFile file;
	final ExportSource source;
	final ExportCallback callback;
	final ByteBuffer buffer;

	public ExportTask(ExportFile file, ExportSource source,
										ExportCallback callback)
	{
		this.file = file;
		this.source = source;
		this.callback = callback;

		// Sizes the buffer for the largest per-signal sample count at 2 bytes per sample, e.g.
		// counts 256 and 1 give 512 bytes.
		int c = source.getSignalCount();
		int m = 0;
		for (int i = 0; i < c; ++i) {
			int s = source.getSampleCount(i);
			if (s > m)
				m = s;
		}

		buffer = ByteBuffer.allocate(m * 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	protected void onProgressUpdate(Float... values)
	{
		callback.onProgress(values[0]);
	}

	void writeRecords(SampleBuffer[] samples, OutputStream stream)
			throws IOException
	{
		for (int i = 0; i < samples.length; ++i) {
			byte[] bytes = samples[i].toBytes();
			stream.write(bytes, 0, bytes.length);
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		EdfHeader header = source.getHeader();
		int n = header.getNumberOfRecords();

		try {
			OutputStream stream = file.openOutputStream();
			try {
				header.write(stream);

				int currentRecord = 0;
				while (source.hasNext()) {
					writeRecords(source.next(), stream);

					// Cancellation is checked after each record, and returning here still closes
					// the stream through finally.
					if (isCancelled())
						return null;

					++currentRecord;
					// Progress is a fraction, e.g. record 50 of 200 gives 0.25.
					publishProgress((float) currentRecord / n);
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return e;
		}

		return file;
	}

	@Override
	protected void onCancelled()
	{
		// A cancelled task reports through onEmpty, the same as a null result.
		callback.onEmpty();
	}

	@Override
	protected void onPostExecute(Object tempOrError)
	{
		if (tempOrError instanceof Exception)
			callback.onError((Exception) tempOrError);
		else if (tempOrError instanceof ExportFile)
			callback.onSuccess((ExportFile) tempOrError);
		else callback.onEmpty();
	}

	public interface ExportCallback
	{
		void onSuccess(ExportFile file);
		void onError(Exception ex);
		void onEmpty();
		void onProgress(float progress);
	}
}
