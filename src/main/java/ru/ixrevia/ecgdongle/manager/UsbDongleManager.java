/*
 * Tracks the single USB dongle in use and reports it found or lost through the
 * AbstractDeviceManager hooks. onStart registers the permission and attach receivers. A permission
 * grant or a getDevice scan leads to connectDevice, which wraps the UsbDevice, registers the
 * detach receiver and, depending on the stored ReplyMode, opens the dongle before reporting it. A
 * detach of that same device clears the current dongle and reports it lost, and onStop clears it
 * and unregisters the receivers.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.ReplyMode;
import ru.ixrevia.transport.manager.SelfDirectedBroadcastReceiver;
import ru.ixrevia.transport.manager.device.AbstractDeviceManager;

/**
 * Device manager for the USB dongle. It holds at most one current dongle, listens for attach,
 * permission and detach broadcasts, and reports found and lost devices through AbstractDeviceManager.
 */
public class UsbDongleManager extends AbstractDeviceManager {

    private final UsbAttachReceiver attachReceiver;
    private final SelfDirectedBroadcastReceiver permissionListener;
    private final UsbDeviceDetachedBroadcastReceiver detachedReceiver;

    /**
     * Volatile because several methods read it outside the instance lock.
     */
    private volatile DongleUsbDevice dongle;

    private boolean activityStarted;

    public UsbDongleManager(Context c) {
        super(c);
        attachReceiver = new UsbAttachReceiver(c);
        permissionListener = new OnGotUsbDevicePermissionsBroadcastListener(c, this::onUsbPermissionGranted);
        detachedReceiver = new UsbDeviceDetachedBroadcastReceiver(c, this::onDeviceDetached);
    }

    /**
     * The error argument is not checked: when notify is set, the device is reported found whatever
     * the open result was.
     */
    private void onConnectResult(boolean notify, IDevice device, Exception e) {
        if (notify) {
            handleDeviceFound(device);
        }
    }

    private void onUsbPermissionGranted(UsbDevice ud) {
        connectDevice(ud, true);
    }

    @Override public void handleEvent(ReplyMode mode) {
        // The mode stored here is read back in connectDevice to decide whether the dongle is
        // opened before it is reported.
        UsbCrutches.setMode(appContext, mode);
    }

    private class UsbAttachReceiver extends SelfDirectedBroadcastReceiver {
        public UsbAttachReceiver(Context c) {
            super(c, UsbManager.ACTION_USB_DEVICE_ATTACHED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("ecgDongleX", "broadcast received, action: " + action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Only the protocol version is computed, and its result is dropped. Attaching does
                // not connect; that happens on a permission grant or in getDevice.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    DongleUsbDevice.protocolVersion(device);
                }
            }
        }
    }

    private void onDeviceDetached(UsbDevice device) {
        // Detaches of other devices, or detaches when there is no current dongle, are ignored.
        if (dongle == null || !dongle.getUsbDevice().equals(device)) return;
        synchronized (this) {
            Log.d("ecgDongleX", "deviceDisconnected");
            // Copied to a local so the field is cleared before handleDeviceLost receives the old
            // dongle.
            DongleUsbDevice dev = dongle;
            dongle = null;
            handleDeviceLost(dev);
            // connectDevice registers this receiver again for the next dongle.
            detachedReceiver.unregister();
        }
    }

    @Override
    public IDevice findDevice(Object target) {
        if (!(target instanceof UsbDevice)) return null;
        // The same UsbDevice returns the current instance. Otherwise a new unopened wrapper is
        // made for a device with a protocol version above zero, without changing the manager's
        // state.
        if (dongle != null && target.equals(dongle.getUsbDevice())) return dongle;
        UsbDevice usbDevice = (UsbDevice) target;
        if (DongleUsbDevice.protocolVersion(usbDevice) > 0) {
            return new DongleUsbDevice(usbDevice);
        }
        return null;
    }

    @Override
    public IDevice getDevice(DeviceType type) {
        Log.d("ecgDongleX", "UsbDongleManager getIDevice");
        if (dongle != null && dongle.isUsable(appContext)) {
            // The result of getPermissionState is unused here; the current dongle is returned
            // whether or not it is permitted.
            if (!dongle.isPermitted(appContext)) {
                dongle.getPermissionState(appContext);
            }
            return dongle;
        }

        UsbManager manager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> devices;
        try {
            devices = manager.getDeviceList();
        } catch (NullPointerException npe) {
            return null;
        }

        //если в списке обнаружилось то, что надо, то пробуем постучаться
        for (UsbDevice usbDevice: devices.values()) {
            if (usbDevice != null && DongleUsbDevice.protocolVersion(usbDevice)>0) {
                if (DongleUsbDevice.hasUsbPermission(appContext, usbDevice)) {
                    connectDevice(usbDevice, true);
                } else {
                    dongle = new DongleUsbDevice(usbDevice);
                }
            }
        }
        return dongle;
    }

    @Override
    public boolean supports(DeviceType type) {
        return type == DeviceType.USB;
    }

    @Override
    public boolean isAvailable(DeviceType type) {
        if (type == DeviceType.USB) {
            // USB host support decides availability; other device types are never available.
            return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        }
        return false;
    }

    @Override protected void onStart() {
        Log.d("ecgDongleX", "UsbDongleStatusManager startListen, activityStarted: "+ Boolean.toString(activityStarted));
        permissionListener.register();
        startAttachListening();
        activityStarted = true;
    }

    @Override protected void onStop() {
        Log.d("ecgDongleX", "UsbDongleStatusManager stopListen");
        activityStarted = false;

        dongle = null;

        permissionListener.unregister();
        // isRegistered is checked first because the detach receiver is registered only once a
        // dongle is connected, and it is unregistered again on detach.
        if (attachReceiver.isRegistered()) attachReceiver.unregister();
        if (detachedReceiver.isRegistered()) detachedReceiver.unregister();

        // started is a field of AbstractDeviceManager, cleared here along with local state.
        started = false;
    }

    void connectDevice(UsbDevice usbDevice, boolean notify) {
        synchronized (this) {
            dongle = new DongleUsbDevice(usbDevice);
            detachedReceiver.register();
            // device is the inherited field, kept equal to the new dongle.
            device = dongle;
            // When the mode allows retry, the dongle is opened asynchronously and reported from
            // its callback. Otherwise it is reported at once, unopened, if notify is set.
            if (UsbCrutches.getMode(appContext).allowsRetry()) {
                dongle.open(appContext, (device, e) -> onConnectResult(notify, device, e));
            } else if (notify) {
                handleDeviceFound(dongle);
            }
        }
    }

    /**
     * Запуск прослушки подключения USB
     */
    public void startAttachListening() {
        // Called from onStart after the permission listener is registered.
        attachReceiver.register();
    }
}
