/*
 * Stands in for a hardware device: it reports itself as a permitted, usable, emulated virtual
 * device, and its index selects both the device parameters and, through getIndex, the demo channel
 * count. Opening completes without an error, permission requests succeed at once, and openDongle
 * returns null. Only the index goes into a parcel; the Parcel constructor rebuilds the rest the
 * same way the int constructor does, so the two constructors must stay in step.
 */
package ru.ixrevia.transport.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.research.device.ByteSink;
import app.research.device.PacketListener;
import ru.ixrevia.transport.device.DeviceBase;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.PermissionState;
import ru.ixrevia.transport.device.UsbDongle;

public class FakeDevice extends DeviceBase implements IFakeDevice {
	private final int index;

	public FakeDevice(int type) {
		index = type;
		deviceStamp = new DeviceStamp(2);
		settings = DeviceParams.createWithType(type);
		initialized = true;
	}
	private void notifyCallback(final IDevice.ErrorCallback callback) {
		// Passes null as the second argument, so no error is reported to the callback.
		callback.onComplete(this, null);
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void open(final Context context, final IDevice.ErrorCallback callback) {
		// The result is delivered asynchronously on the main thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> notifyCallback(callback));
	}

	@Override
	public PermissionState requestPermission(Context context, IDevice.DeviceCallback callback) {
			// The callback runs synchronously before the return, unlike open, which posts to
			// the main thread.
			callback.onDevice(this);
			return PermissionState.HadPermission;
	}

	@Override
	public PermissionState getPermissionState(Context context) {
		return PermissionState.HadPermission;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.Virtual;
	}

	@Override
	public boolean isPermitted(Context context) {
		return true;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isUsable(Context context) {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the index; CREATOR reads it back through the Parcel constructor, so any new
		// field must be written here and read there in the same order.
		dest.writeInt(index);
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public void reportError(Exception error, Context context, UsbDongle dongle) {}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public UsbDongle openDongle(Context appContext,
								  ByteSink sink,
								  PacketListener listener) {
		return null;
	}

	public static final Parcelable.Creator<FakeDevice> CREATOR = new Parcelable.Creator<FakeDevice>() {
		@Override
		public FakeDevice createFromParcel(Parcel in) {
			return new FakeDevice(in);
		}

		@Override
		public FakeDevice[] newArray(int size) {
			return new FakeDevice[size];
		}
	};

	@Override
	public boolean isSerial() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean isEmulated() {
		return true;
	}

	@Override
	public boolean isSecondVendor() {
		return false;
	}

	@Override
	public boolean supportsReconnect() {
		return false;
	}

	/**
	 * Mirrors the int constructor, with the index read from the parcel.
	 */
	public FakeDevice(Parcel in) {
		index = in.readInt();
		deviceStamp = new DeviceStamp(2);
		settings = DeviceParams.createWithType(index);
		initialized = true;
	}
}
