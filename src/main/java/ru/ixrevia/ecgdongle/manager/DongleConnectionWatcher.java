/*
 * Links one dongle's permission and detach broadcasts to a single DeviceCallback, so a caller
 * learns when access to that USB device is granted.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.device.IDevice;

/**
 * Watches one dongle for a permission grant or a detach. Either event unregisters both receivers,
 * and only a permission grant reports onDevice to the callback.
 */
public class DongleConnectionWatcher {

    private final OnGotUsbDevicePermissionsBroadcastListener permissionListener;
    private final UsbDeviceDetachedBroadcastReceiver detachReceiver;
    private final DongleUsbDevice dongle;
    private final IDevice.DeviceCallback listener;

    public DongleConnectionWatcher(Context c, DongleUsbDevice d, IDevice.DeviceCallback l) {
        dongle = d;
        listener = l;
        permissionListener = new OnGotUsbDevicePermissionsBroadcastListener(c, d.getUsbDevice(), this::onDevicePermissionGranted);
        detachReceiver = new UsbDeviceDetachedBroadcastReceiver(c, this::onDeviceDetached);
        // Hands the detach receiver the dongle's UsbDevice, the same one given to the permission
        // listener.
        detachReceiver.setDevice(d.getUsbDevice());
    }

    private void onDeviceDetached(UsbDevice device) {
        resetReceivers();
    }

    private void onDevicePermissionGranted(UsbDevice device) {
        // Both receivers are unregistered before the callback runs, so no later grant or detach
        // for this watch reaches it.
        resetReceivers();
        listener.onDevice(dongle);
    }

    public void startListening() {
        // Nothing is registered until this call. resetReceivers undoes it, and the owner can also
        // call it to stop watching without any callback.
        detachReceiver.register();
        permissionListener.register();
    }

    public void resetReceivers() {
        permissionListener.unregister();
        detachReceiver.unregister();
    }
}
