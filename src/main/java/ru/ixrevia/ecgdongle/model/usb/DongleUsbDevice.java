/*
 * Wraps an Android UsbDevice as a dongle device. It answers permission and presence queries
 * through the system UsbManager, maps vendor and product IDs to a protocol version, and opens a
 * transport for that version. requestPermission looks the device up in the current device list. It
 * then either reports the permission it already has, or starts a DongleConnectionWatcher before
 * asking the system, so the callback can learn the outcome. openDongle builds a NativeUsb
 * connection and picks ProtoV1Transport for version 1 or UsbDongleV2 for version 2. Equality and
 * hashing delegate to the wrapped UsbDevice, and only that device is written to a Parcel.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.research.device.ByteSink;
import app.research.device.PacketListener;

import java.util.HashMap;

import ru.ixrevia.ecgdongle.manager.DongleConnectionWatcher;
import ru.ixrevia.ecgdongle.manager.UsbCrutches;
import ru.ixrevia.transport.device.DeviceBase;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.PermissionState;
import ru.ixrevia.transport.device.UsbDongle;

public class DongleUsbDevice extends DeviceBase {

    /**
     * Rebuilds instances through the Parcel constructor, as the Parcelable contract requires.
     */
    public static final Parcelable.Creator<DongleUsbDevice> CREATOR = new Parcelable.Creator<DongleUsbDevice>() {
        @Override
        public DongleUsbDevice createFromParcel(Parcel in) {
            return new DongleUsbDevice(in);
        }

        @Override
        public DongleUsbDevice[] newArray(int size) {
            return new DongleUsbDevice[size];
        }
    };
    /**
     * Non-null when built through the public constructor; equals, hashCode and every query
     * dereference it.
     */
    private final UsbDevice usbDevice;
    /**
     * Keeps the last watcher started, so its receivers can be reset before a replacement is
     * created.
     */
    private DongleConnectionWatcher permissionWatcher;

    public DongleUsbDevice(UsbDevice usbDevice) {
        // Rejecting null here stops later calls such as equals or getVendorId from failing far
        // from the cause.
        if (usbDevice == null) throw new NullPointerException();
        this.usbDevice = usbDevice;
    }

    /**
     * Reads back the UsbDevice written by writeToParcel; unlike the other constructor, it does no
     * null check.
     */
    public DongleUsbDevice(Parcel in) {
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    /**
     * Any vendor/product pair not listed gives -1. openDongle and toString use this value,
     * and openDongle throws for -1. Product 0x000C maps to version 1 under both vendors.
     */
    public static int protocolVersion(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == 0x2C74 && usbDevice.getProductId() == 0x000C) {
            return 1;
        }
        if (usbDevice.getVendorId() == 0x2C74 && usbDevice.getProductId() == 0x000D) {
            return 2;
        }
        if (usbDevice.getVendorId() == 0x21e5 && usbDevice.getProductId() == 0x000C) {
            return 1;
        }
        return -1;
    }

    /**
     * Static form of isPermitted, usable before an instance exists; it gives the same answer for
     * the same device.
     */
    public static boolean hasUsbPermission(Context context, UsbDevice usbDevice) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(usbDevice);
    }

    private void startPermissionWatcher(Context context, final IDevice.DeviceCallback callback) {
        // The earlier watcher's receivers are reset rather than left registered when a new watcher
        // replaces it.
        if (this.permissionWatcher != null) this.permissionWatcher.resetReceivers();
        this.permissionWatcher = new DongleConnectionWatcher(context, this, callback);
        this.permissionWatcher.startListening();
    }

    @Override
    public boolean isPermitted(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(usbDevice);
    }

    @Override
    public boolean isUsable(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList;
        try {
            deviceList = manager.getDeviceList();
        } catch (NullPointerException e) {
            return false;
        }
        // The device counts as usable only while an equal UsbDevice is in the current list, so
        // this turns false once the device is unplugged.
        for (UsbDevice dev : deviceList.values()) {
            if (dev.equals(usbDevice)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DongleUsbDevice)) return false;

        DongleUsbDevice that = (DongleUsbDevice) o;

        // Wrappers are equal when their UsbDevice objects are equal, which matches hashCode below.
        return usbDevice.equals(that.usbDevice);
    }

    @Override
    public int hashCode() {
        return usbDevice.hashCode();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.USB;
    }

    @Override
    public boolean isEmulated() {
        return false;
    }

    @Override
    public boolean isAvailable(Context context)  {
        // The answer depends only on the mode UsbCrutches reports for this context, not on this
        // particular device.
        return UsbCrutches.getMode(context).allowsRetry();
    }

    @Override
    public void reportError(Exception e, Context context, UsbDongle dongle) {
        UsbCrutches.onUsbException(context, e, dongle);
    }

    @Override
    public boolean isSecondVendor() {
        // Only the vendor ID is compared; the product ID plays no part here.
        return usbDevice.getVendorId() == 0x21e5;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public PermissionState requestPermission(Context context, final IDevice.DeviceCallback callback) {
        Log.d("ecgDongleX", "requestPermissions");

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The system answers the permission request by broadcasting an Intent with this action.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION"), 0);

        HashMap<String, UsbDevice> deviceList;
        try {
            deviceList = manager.getDeviceList();
        } catch (NullPointerException e) {
            return PermissionState.NoDevice;
        }

        // Only an entry equal to the wrapped device is handled; if none matches, the loop ends and
        // NoDevice is returned.
        for (UsbDevice dev : deviceList.values()) {
            if (!dev.equals(usbDevice)) continue;

            // When permission is missing, the watcher is started before the system request, so it
            // is already listening when the answer is broadcast.
            if (!manager.hasPermission(usbDevice)) {
                if (callback != null) {
                    startPermissionWatcher(context, callback);
                }
                manager.requestPermission(usbDevice, permissionIntent);
                return PermissionState.PermissionRequested;
            } else {
                // When permission is already granted, the callback is told at once and no watcher
                // is started.
                if (callback != null) {
                    callback.onDevice(this);
                }
                return PermissionState.HadPermission;
            }
        }
        return PermissionState.NoDevice;
    }

    @Override
    public PermissionState getPermissionState(Context context) {
        // A null callback skips the watcher, but a device without permission still gets a system
        // permission request from requestPermission.
        return requestPermission(context, null);
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isSerial() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isSupported() {
        // True only for the vendor and product pairs that protocolVersion recognises.
        return getProtocolVersion() != -1;
    }

    @Override
    public UsbDongle openDongle(Context context, ByteSink byteSink, PacketListener listener) {
        // In constructor order these are mode 0, endpoint 0x81 and interface number 1.
        UsbReaderSettings settings = new UsbReaderSettings(0, 0x81, 1);
        NativeUsb connection = new NativeUsb(context, this, settings);

        // Each successful open increments the open counter; an unsupported version falls through
        // to the throw without touching the counter.
        switch (getProtocolVersion()) {
            case 1: {
                UsbDongle transport = new ProtoV1Transport(context, connection, byteSink, listener);
                incrementOpenCounter();
                return transport;
            }
            case 2: {
                UsbDongle transport = new UsbDongleV2(context, connection, byteSink, listener);
                incrementOpenCounter();
                return transport;
            }
        }
        throw new RuntimeException("bad device: " + toString());
    }

    public int getProtocolVersion() {
        return protocolVersion(usbDevice);
    }

    /**
     * Includes the protocol version, so a device that openDongle rejects shows -1 in the
     * exception message.
     */
    @Override
    public String toString() {
        return "DongleUsbDevice{" +
                "device=" + usbDevice +
                ", proto version" + getProtocolVersion() +
                '}';
    }

    @Override
    public boolean supportsReconnect() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the UsbDevice is written, so a rebuilt instance starts without a permission
        // watcher.
        dest.writeParcelable(usbDevice, flags);
    }
}
