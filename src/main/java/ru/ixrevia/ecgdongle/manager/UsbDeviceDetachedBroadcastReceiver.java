/*
 * Passes USB detach broadcasts on to a DetachListener, optionally only for one device set through
 * setDevice.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import ru.ixrevia.transport.manager.SelfDirectedBroadcastReceiver;

public class UsbDeviceDetachedBroadcastReceiver extends SelfDirectedBroadcastReceiver {

    private final DetachListener listener;
    /**
     * Stays null until setDevice is called, and while it is null every detach is reported.
     */
    private UsbDevice device;

    public interface DetachListener {
        /**
         * Called when the dongle was removed from smartphone
         */
        void onDetached(UsbDevice usbDevice);
    }

    public UsbDeviceDetachedBroadcastReceiver(Context context, DetachListener listener) {
        super(context, UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.listener = listener;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ecgDongleX","broadcast received, action: "+action);
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // With a device set, detaches of other devices are ignored; without one, each detach
            // is passed on, even when the intent carries no device.
            if (this.device !=null && !this.device.equals(device))
                return;
            listener.onDetached(device);
        }
    }
}
