/*
 * Holds the one device the app currently treats as active, and keeps a loss listener attached to
 * it through the transport device manager reached via PetNetConfig. setDevice and
 * selectAvailableDevice swap the device field under the object's lock, then move the listener from
 * the old device to the new one and show the device notification. When the current device is lost,
 * onDeviceDetached clears the field and the service notification. Only the field swap is guarded;
 * listener and notification calls run outside the lock.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.manager.device.DeviceListener;

/**
 * The DeviceManager receives notifications about dongle detach by register {@link DeviceListener}
 */
public class DeviceManager {

    private static DeviceManager sInstance;

    private IDevice device;
    private final Context appContext;

    private final DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onDeviceFound(IDevice device, boolean currentDevice) {

        }

        @Override
        public void onDeviceLost(IDevice device, boolean currentDevice) {
            onDeviceDetached(device);
        }
    };

    /**
     * Keeps the application context, so the singleton does not hold on to the caller's context.
     */
    public DeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static DeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new DeviceManager(context);
                }
            }
        }
        return sInstance;
    }

    private void onDeviceDetached(IDevice device) {
        synchronized (this) {
            // Ignores loss events for any device other than the current one, as well as repeated
            // events after the device was already cleared.
            if (device == null || device != this.device)
                return;
            this.device = null;
        }
        NotificationController.getInstance(appContext).clearService();
        PetNetConfig.instance.getDeviceManager().removeListener(deviceListener);
    }

    public void setDevice(IDevice newDevice) {
        IDevice oldDevice;
        synchronized (this) {
            oldDevice = device;
            // A null device or the device that is already current is a no-op, so the listener is
            // not added twice and the notification is not shown again.
            if (newDevice == null || newDevice == oldDevice)
                return;
            device = newDevice;
        }
        if (oldDevice != null)
            PetNetConfig.instance.getDeviceManager().removeListenerFor(oldDevice, deviceListener);
        PetNetConfig.instance.getDeviceManager().addListenerFor(newDevice, deviceListener, true);
        NotificationController.getInstance(appContext).showDeviceNotification(newDevice instanceof IFakeDevice, false);
    }

    /**
     * Detaches the listener and clears the field but, unlike onDeviceDetached, leaves the
     * notification in place.
     */
    public void clearDevice() {
        IDevice oldDevice;
        synchronized (this) {
            oldDevice = this.device;
            this.device = null;
        }
        if (oldDevice != null)
            PetNetConfig.instance.getDeviceManager().removeListenerFor(oldDevice, deviceListener);
    }

    /**
     * Picks the first device, in the manager's order, that is both available and usable. If no
     * device qualifies, the service notification is cleared and the current device field keeps its
     * old value.
     */
    public void selectAvailableDevice() {
        Iterable<IDevice> devices = PetNetConfig.instance.getDeviceManager().getDevices();
        IDevice currentDevice = null;
        for (IDevice device : devices) {
            if (device.isAvailable(appContext) && device.isUsable(appContext)) {
                currentDevice = device;
                break;
            }
        }
        if (currentDevice != null) {
            IDevice oldDevice;
            synchronized (this) {
                oldDevice = this.device;
                this.device = currentDevice;
            }
            // The old device's listener is removed only when the selection changes; if the same
            // device is selected again, the code goes straight to adding the listener.
            if (oldDevice != null && oldDevice != currentDevice)
                PetNetConfig.instance.getDeviceManager().removeListenerFor(oldDevice, deviceListener);
            NotificationController.getInstance(appContext).showDeviceNotification(currentDevice instanceof IFakeDevice, false);
            PetNetConfig.instance.getDeviceManager().addListenerFor(currentDevice, deviceListener, true);
        } else {
            NotificationController.getInstance(appContext).clearService();
        }
    }

}
