/*
 * Drives a simulated ECG dongle: it owns a ResearchController for the fake device and, once the
 * controller enters Initialising, streams looped signal chunks on its own HandlerThread. Each tick
 * pulls one chunk from the signal source, reposts itself after tickInterval milliseconds while the
 * chunk is open, and hands the chunk to the research last reported through onStateChanged.
 * Stopping, terminating or a disconnect event quits that thread's looper, which ends the loop.
 */
package ru.ixrevia.transport.demo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.channel.ChannelState;
import app.research.device.Attachable;
import app.research.device.ControllerEvent;
import app.research.device.DeviceState;
import app.research.device.EventObserver;
import app.research.device.ObservableResearch;
import app.research.device.ResearchController;
import app.research.device.StateObserver;

import java.util.UUID;

import ru.ixrevia.transport.device.ChannelHostBase;
import ru.ixrevia.transport.device.DeviceListener;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceSession;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterInfo;

public class DemoDongle implements
	DeviceListener,
	ChannelHostBase,
	StateObserver,
	EventObserver {
	final IFakeDevice device;
	private final ResearchController session;
	private final DemoDeviceSettings settings;
	private ChannelState channel;
	private SignalSource signalSource;
	private int tickInterval;
	private Handler handler;
	private Attachable listener;
	/**
	 * A Thread cannot be started twice, so startStreaming can run at most once per instance.
	 */
	private HandlerThread thread = new HandlerThread("fake dongle thread");
	private long startTime;

	public DemoDongle(Context context, IFakeDevice device) {
		this.device = device;
		session = new ResearchController(this, device);
		settings = new DemoDeviceSettings(device.getIndex());
		DeviceParams info = new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2);
		DemoSettings defaults = new DemoSettings(settings, info);
		channel = new ChannelState(defaults);

		channel.setDiscarded(true);

		signalSource = new LoopSignalSource(context, channel);

		// Used as the postDelayed delay, so each tick waits as many milliseconds as getTotalSize
		// reports for the first lead.
		tickInterval = channel.getLeads()[0].getTotalSize();
		// Registers both callbacks; reaching Initialising later triggers startStreaming.
		session.addStateObserver(this).addEventObserver(this);
	}

	@Override
	public ResearchController getController() {
		return session;
	}

	@Override
	public IDevice getDevice() {
		return device;
	}

	/**
	 * Runs on the streaming thread; once a chunk reports closed, the controller is told the dongle
	 * stopped and the looper quits, so no further tick runs. The closed chunk is still delivered
	 * to the listener.
	 */
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			DeviceSession chunk = signalSource.nextChunk();
			if (chunk.isOpen()) {
				handler.postDelayed(this, tickInterval);
			} else {
				session.onDongleStopped();
				handler.getLooper().quit();
			}
			if(listener != null) {
				listener.attachListener(chunk);
			}
		}
	};

	private void startStreaming() {
		startTime = System.currentTimeMillis();

		// The thread must start before getLooper, which waits until its looper is ready.
		thread.start();
		handler = new Handler(thread.getLooper());
		channel.setFilter(FilterInfo.forDemoResearch(session.getFilters(), device.getIndex()));
		session.startScanning(channel);
		// Both posts share one looper, so start finishes loading the data before the first tick
		// calls nextChunk.
		handler.post(signalSource::start);
		handler.post(tickTask);
	}

	@Override
	public long getStamp() {
		return startTime;
	}

	@Override
	public void onStateChanged(ObservableResearch research) {
		// The latest research becomes the target for all later chunks; chunks produced while it is
		// null are not delivered.
		listener = research;
	}

	@Override
	public boolean isOpen() {
		return true; //you cannot disconnect a fake device
	}

	@Override
	public void stop(boolean wait) {
		// A null handler means streaming never started, and stop then does nothing.
		if(handler != null) {
			handler.getLooper().quit();
			session.terminate();
			session.onDongleStopped();
		}
	}

	@Override
	public void onStateChanged(ResearchController session, DeviceState old, DeviceState state) {
		switch (state) {
			case Initialising:
				startStreaming();
				break;
			case Terminating:
			case Stopping:
				// handler is set only in startStreaming, so this branch relies on Initialising
				// having come first.
				handler.getLooper().quit();
				session.onDongleStopped();
				break;
			default:
				break;
		}
	}

	@Override
	public void onEvent(ResearchController session, ControllerEvent event) {
		switch (event) {
			case DisconnectedWhileCommunicating:
				handler.getLooper().quit();
				break;
		}
	}
}
