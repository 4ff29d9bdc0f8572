/*
 * Runs dongle work on its own started HandlerThread. Each public request method posts a numbered
 * message, and handleMessage maps that number to the matching DongleManager call on that thread,
 * so device I/O runs one message at a time in arrival order. lastMessageTime is set when handling
 * starts and cleared after it, which lets other threads detect a message that runs too long.
 * Quitting takes two steps: requestQuit posts the stop message and interrupts the thread.
 */
package ru.ixrevia.transport.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ru.ixrevia.transport.filter.FilterSettings;

public class DeviceIoHandler extends Handler
{

	private volatile long lastMessageTime;
	private final DongleManager manager;

	DeviceIoHandler(DongleManager manager, int threadNumber)
	{
		// createHandlerThread starts the thread before super runs, so getLooper has a looper to
		// return.
		super(createHandlerThread(threadNumber).getLooper());
		this.manager = manager;
	}

	private static HandlerThread createHandlerThread(int threadNumber)
	{
		final HandlerThread handlerThread =
			new HandlerThread("Usb Dongle IO thread " + Integer.toString(threadNumber));
		handlerThread.start();
		return handlerThread;
	}

	/**
	 * Field initializers run after the super call, so the looper and its thread already exist
	 * here.
	 */
	private final Thread ioThread = getLooper().getThread();

	public boolean isStalled()
	{
		// True only while a message is being handled and its handling began over 1500 ms ago; for
		// example, started at 10000 and now 11600 gives 1600 > 1500.
		return lastMessageTime != 0 && System.currentTimeMillis() - lastMessageTime > 1500;
	}

	public void requestKeepAlive()
	{
		if (ioThread.isAlive()) {
			sendMessage(obtainMessage(13));
		}
	}

	public void requestReadData()
	{
		sendMessage(obtainMessage(10));
	}

	public void requestReadParams()
	{
		sendMessage(obtainMessage(11));
	}

	public void prepare()
	{
		sendMessage(obtainMessage(14));
	}

	public void requestRegisterListener()
	{
		sendMessage(obtainMessage(1));
	}


	public void requestProcessNext()
	{
		sendMessage(obtainMessage(5));
	}

	public void requestConnect()
	{
		sendMessage(obtainMessage(2));
	}

	public void requestDisconnect()
	{
		// Cancel runs at once on the caller's thread, because the queued disconnect waits behind
		// whatever message the IO thread is handling.
		manager.usbDongle.cancel();
		if (ioThread.isAlive()) {
			sendMessage(obtainMessage(3));
		}
	}

	@Override
	public void handleMessage(Message msg)
	{

		int command = msg.what;
		lastMessageTime = System.currentTimeMillis();
		switch (command) {
			case 1:
				manager.registerListener();
				break;
			case 2:
				if (manager.isActive()) {
					manager.connect();
				}
				break;
			case 3:
				manager.requestDisconnect();
				break;
			case 5:
				manager.processNext();
				break;
			case 7:
				manager.disconnect();
				break;
			case 8:
				manager.scan((FilterSettings) msg.obj);
				break;
			case 10:
				manager.readData();
				break;
			case 11:
				manager.readParams();
				break;
			case 13:
				manager.sendKeepAlive();
				break;
			case 12:
				manager.readStatus();
				break;
			case 14:
				manager.onReady();
				final Runnable runnable = (Runnable) msg.obj;
				if (runnable != null) {
					// Posted to the main thread 500 ms after onReady; prepare sends no object, so
					// nothing is posted for it.
					new Handler(Looper.getMainLooper()).postDelayed(runnable, 500);
				}
				break;
			case 9:
				Log.d("ResearchStatus", String.format("Dongle thread \"%s\" stopped", ioThread.getName()));
				getLooper().quit();
				break;
		}
		// Reset to zero after every command, so isStalled reports only a handler that is still
		// running.
		lastMessageTime = 0;
	}

	public void requestQuit()
	{
		sendMessage(obtainMessage(9));
		// DongleManager returns from dongle calls that throw InterruptedException, which lets the
		// queued stop message run.
		ioThread.interrupt();
	}

	public void requestRelease()
	{
		if (ioThread.isAlive()) {
			sendMessage(obtainMessage(7));
		}
	}

	public void requestScan(FilterSettings filterSettings)
	{
		sendMessage(obtainMessage(8, filterSettings));
	}
}
