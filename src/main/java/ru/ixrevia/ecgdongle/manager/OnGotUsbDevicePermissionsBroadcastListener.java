/*
 * Listens for the app's own USB permission broadcast and passes granted devices to a listener,
 * optionally only for one required device. Denials are logged and dropped, and intents without a
 * device are dropped.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import ru.ixrevia.transport.manager.SelfDirectedBroadcastReceiver;

/**
 * Notifies the listener when USB permission is granted for the required device,
 * or for any device if no device was given.
 */
public class OnGotUsbDevicePermissionsBroadcastListener extends SelfDirectedBroadcastReceiver {

    @SuppressWarnings("FieldCanBeLocal")
    private final UsbDevice requiredDevice;
    private final UsbPermissionListener listener;

    public interface UsbPermissionListener {
        /**
         * Called when device permissions are granted
         *
         * @param device device the permission was granted for
         */
        void onDeviceGranted(UsbDevice device);
    }

    public OnGotUsbDevicePermissionsBroadcastListener(Context context, UsbPermissionListener listener) {
        this(context, null, listener);
    }

    public OnGotUsbDevicePermissionsBroadcastListener(Context context, UsbDevice requiredDevice, UsbPermissionListener listener) {
        // The action registered here is the same string that onReceive tests, so the two must be
        // changed together.
        super(context, "ru.ixrevia.ecgdongle.USB_PERMISSION");
        this.requiredDevice = requiredDevice;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d("ecgDongleX","broadcast received, action: "+action);
        if ("ru.ixrevia.ecgdongle.USB_PERMISSION".equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // When the granted extra is missing, it counts as denied.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                Log.d("ecgDongleX","permission denied for device "+device);
                return;
            }
            // Grants that carry no device extra are dropped, so the listener never receives null.
            if (device == null)
                return;
            // A null required device accepts any granted device; otherwise UsbDevice.equals
            // decides, and a grant for a different device is ignored.
            if (requiredDevice == null || requiredDevice.equals(device))
                listener.onDeviceGranted(device);
        }
    }
}
