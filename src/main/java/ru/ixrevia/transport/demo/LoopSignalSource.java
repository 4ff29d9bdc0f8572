/*
 * Replays a recorded two-lead ECG from an asset file in an endless loop, as fixed-size chunks
 * taken from a pool. start must run first: it reads the JSON asset, converts the II and III dot
 * arrays into raw sample values using each lead's scale and bias, and stores them in channels.
 * Each nextChunk call then copies samplesPerChunk values per lead from the current position,
 * wrapping at the end of the data, advances the position and numbers the chunk.
 */
package ru.ixrevia.transport.demo;

import android.content.Context;

import app.channel.ChannelState;
import app.dongle.signal.AbstractSignal;
import app.dongle.signal.ComputedLeadSignal;
import app.util.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.DeviceSession;
import ru.ixrevia.transport.device.DeviceStatus;

public class LoopSignalSource implements SignalSource {
	private final Context context;
	private final ChannelState session;
	private final int samplesPerChunk;
	/**
	 * Pooled chunks are created with the session's lead count and samplesPerChunk, so both must be
	 * fixed before the first obtain.
	 */
	private final ObjectPool<ComputedLeadSignal> chunkCache = new ObjectPool<ComputedLeadSignal>(300) {
		@Override
		protected ComputedLeadSignal create() {
			return new ComputedLeadSignal(session.getLeadCount(), samplesPerChunk, this);
		}
	};
	int position = 0;
	/**
	 * Holds the II and III samples; leads beyond two reuse these arrays in turn.
	 */
	int[][] channels = new int[2][];
	private boolean loaded = true;
	private int chunkCount = 0;
	/**
	 * Static and volatile, so setFileName affects every instance that calls start afterwards, from
	 * any thread.
	 */
	private static volatile String fileName = "mitbih-loop.json";

	/**
	 * Copies len values from srcPos, wrapping to the start of src. Example: length 10, srcPos 8,
	 * len 5 copies indices 8 and 9, then 0 to 2. len may not exceed src.length.
	 */
	private static void copyCircular(int[] src, int srcPos, int[] dest, int destPos, int len) {
		if (srcPos + len <= src.length) {
			System.arraycopy(src, srcPos, dest, destPos, len);
		} else {
			int residual = src.length - srcPos;
			System.arraycopy(src, srcPos, dest, destPos, residual);
			System.arraycopy(src, 0, dest, destPos + residual, len - residual);
		}
	}

	public LoopSignalSource(Context context, ChannelState session) {
		this.context = context.getApplicationContext();
		this.session = session;
		loaded = true;
		samplesPerChunk = session.getUnit().getBufferSize();
	}

	/**
	 * Reads the whole stream and decodes it with the default charset; a read error gives null
	 * instead of an exception.
	 */
	private static String readStream(InputStream in) {
		ByteArrayOutputStream out = null;
		int len = 0;
		try {
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray());
		} catch (Exception e) {
		}
		return null;
	}

	public static void setFileName(String fileName) {
		LoopSignalSource.fileName = fileName;
	}

	@Override
	public void start() {
		DeviceStatus settings = session.getUnit();
		float scale1 = session.leads[0].getFloatScale();
		// With a single lead, the second lead reuses the first lead's scale and bias.
		float scale2 = (session.leads.length == 1) ? scale1 : session.leads[1].getFloatScale();

		float bias1 = (float)settings.getBias(0);
		float bias2 = (session.leads.length == 1) ? bias1 : (float)settings.getBias(1);

		try {
			InputStream stream = context.getAssets().open(fileName);
			String content = readStream(stream);
			stream.close();
			JSONObject zero = new JSONObject(content),
				first = zero.getJSONObject("II");
			JSONArray data1 = first.getJSONArray("dots"),
					data2 = zero.getJSONObject("III").getJSONArray("dots");
			// Both leads must have equal length, because one position indexes both arrays.
			if (data1.length() != data2.length()) {
				throw new RuntimeException(String.format(Locale.US, "channel II length not equals channel III length (%d != %d)", data1.length(), data2.length()));
			}
			channels[0] = new int[data1.length()];
			channels[1] = new int[data2.length()];
			for (int i = 0; i < data1.length(); i++) {
				// Each value is divided by the lead's scale, the bias is subtracted, and the
				// result is truncated to short, wrapping outside -32768 to 32767. Example: 1.5
				// with scale 0.5 and bias 1 gives 3 - 1 = 2.
				channels[0][i] = (short) ((data1.getDouble(i) / scale1) - bias1);

				channels[1][i] = (short) ((data2.getDouble(i) / scale2) - bias2);
			}

		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public  DeviceSession nextChunk() {
		// Pooled objects may have been used before, hence the reset.
		AbstractSignal signal = chunkCache.obtain(true);

		signal.reset();

		int[][] samples = signal.getBuffer();
		// Lead i reads channels[i % 2], so a third lead repeats lead II's data.
		for (int i = 0; i < samples.length; i++) {
			copyCircular(channels[i % 2], position, samples[i], 0, samplesPerChunk);
		}

		// Example: 1000 samples, chunk 300: position 900 becomes 1200, then 200, matching the 100
		// values copied from the start. Position 700 becomes exactly 1000 and stays there;
		// copyCircular then copies everything from index 0.
		if ((position += samplesPerChunk) > channels[0].length) {
			position -= channels[0].length;
		}

		signal.setConfig(session);
		signal.setMode(++chunkCount);
		// The chunk number is also the chunk's frame index, which the detector and the research
		// duration count in.
		signal.setIndex(chunkCount);
		signal.setEnabled(loaded);

		return signal;
	}
}
