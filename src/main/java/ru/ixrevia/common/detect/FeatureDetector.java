/*
 * Background worker that takes FloatSignal waveforms from other threads through a bounded queue of
 * 500 and feeds them one at a time to a ChannelSampler built from the config and features. It
 * stops once the sampler reports a selected Lead, or on a sampling error, or after requestStop.
 * Waveforms that implement SharedResource are acquired on enqueue and released after sampling,
 * when dropped for room, or when the queue is drained. The detected Lead reaches the listener on
 * the Android main thread. Start the thread before enqueueing, because enqueue ignores input while
 * the thread is not alive.
 */
package ru.ixrevia.common.detect;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.channel.ChannelState;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.util.SharedResource;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.ecg.leads.ChannelSampler;

public class FeatureDetector extends Thread {

	/**
	 * Used only to number thread names, so the first detector is named "feature detector thread1".
	 */
	private static volatile int threadCount;

	private final ChannelState config;
	private final Lead[] features;
	private final FeatureListener listener;
	BlockingQueue<FloatSignal> queue = new LinkedBlockingQueue<>(500);
	int processedCount = 0;
	private volatile boolean running = true;
	private volatile Lead result = null;

	public FeatureDetector(ChannelState config, Lead[] features, FeatureListener listener) {
		super("feature detector thread" + (++threadCount));
		this.config = config;
		this.features = features;
		this.listener = listener;
	}

	private void notifyListener(Lead result) {
		if (listener != null) listener.onFeatureDetected(result);
	}

	private void releaseQueued() {
		while (true) {
			FloatSignal s = queue.poll();
			if (s == null) return;
			if (s instanceof SharedResource) {
				((SharedResource) s).release();
			}
		}
	}

	public void enqueue(FloatSignal waveform) {
		if (!isAlive() || !running) return;

		boolean shared = waveform instanceof SharedResource;
		if (shared) {
			((SharedResource) waveform).acquire();
		}

		// When the queue is full, the oldest waveform is dropped and released so the newest one
		// fits, which favours recent data over making the producer wait.
		if (queue.remainingCapacity() == 0) { //free one slot
			FloatSignal dropped = queue.poll();
			if (dropped instanceof SharedResource) ((SharedResource) dropped).release();
		}
		try {
			queue.put(waveform);
			// If the worker stopped between the running check and the put, its final drain may
			// already have run, so drain again rather than leave this waveform acquired.
			if (!running) releaseQueued();
		} catch (InterruptedException e) {
			if (shared) ((SharedResource) waveform).release();
		}
	}

	public void requestStop() {
		running = false;
	}

	@Override
	public void run() {
		ChannelSampler sampler = new ChannelSampler(config, features);
		while (running) {
			FloatSignal s;
			try {
				// The one-second timeout lets the loop recheck running, so requestStop takes
				// effect within about a second even when no input arrives.
				s = this.queue.poll(1000, TimeUnit.MILLISECONDS);
				if (s == null) continue; //empty Buffer
				processedCount++;
			} catch (InterruptedException e) {
				continue; //interrupted while waiting
			}

			try {
				sampler.sample(s);
			} catch (Exception e) {
				// A failure is reported and ends the loop; the finally block still releases the
				// waveform.
				CrashReporter.report(e);
				running = false;
			} finally {
				if (s instanceof SharedResource) {
					((SharedResource) s).release();
				}
			}

			final Lead r = sampler.getSelected(); //detected!
			if (r != null) {
				running = false;
				this.result = r;
				// Pending waveforms are released because the loop ends after this pass.
				releaseQueued();
				new Handler(Looper.getMainLooper()).post(() -> notifyListener(r));
			}
		}
		// Covers exits through requestStop or a sampling failure, where no detection drained the
		// queue.
		releaseQueued();
	}

	public interface FeatureListener {
		void onFeatureDetected(Lead feature);
	}

}
