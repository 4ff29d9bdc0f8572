/*
 * Parcelable device contract. It covers queries for type, permission, availability and state,
 * opening with an ErrorCallback, and exclusive use through enqueue. Callers of enqueue receive a
 * ReleaseCallback token in ResultCallback.onToken. In DeviceBase, the next waiting request is
 * served only after the current token is released.
 */
package ru.ixrevia.transport.device;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;

import app.research.device.ByteSink;
import app.research.device.PacketListener;

public interface IDevice extends Parcelable {

    public interface DeviceCallback {

        void onDevice(IDevice dev);

    }

    public interface ResultCallback {

        /**
         * Receives the token for exclusive use. In DeviceBase, queued callers wait until the
         * holder releases it.
         */
        void onToken(ReleaseCallback token);

    }

    public interface ErrorCallback {

        /**
         * Receives the device and the failure, or null on success.
         */
        void onComplete(IDevice dev, Exception e);

    }

    DeviceType getType();

    DeviceStamp getDeviceStamp();

    boolean isOpen();

    boolean isBusy();

    void setSettings(DeviceParams settings);

    DeviceParams getSettings();

    UsbDongle openDongle(Context ctx, ByteSink stream, PacketListener listener);

    PermissionState getPermissionState(Context ctx);

    PermissionState requestPermission(Context ctx, DeviceCallback result);

    boolean isPermitted(Context ctx);

    boolean isAvailable(Context ctx);

    boolean isConnecting();

    boolean isRunning();

    boolean isUsable(Context ctx);

    boolean isSupported();

    boolean isEmulated();

    boolean isSecondVendor();

    boolean isConnectable();

    boolean isSerial();

    boolean supportsReconnect();

    boolean isLocal();

    boolean isRemote();

    void reportError(Exception e, Context context, UsbDongle dongle);

    void open(Context ctx, ErrorCallback callback);

    /**
     * In DeviceBase, the callback gets the token at once if it is free, and is otherwise queued
     * and later served on the given handler.
     */
    void enqueue(ResultCallback callback, Handler handler);

    int getOpenCounter();
}
