/*
 * Parcelable wrapper for the device a scan should start on. Equality and hash code come only from
 * the device, so two configs for equal devices are interchangeable. The parcel holds nothing but
 * the device, written by writeToParcel and read back by the protected constructor through CREATOR.
 * getSession always returns null.
 */
package ru.ixrevia.ecgdongle.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.research.device.Persistable;
import ru.ixrevia.transport.device.IDevice;

public class StartScanningConfig implements Parcelable{
    public final IDevice device;
    private static final String TAG = StartScanningConfig.class.getSimpleName();

    public StartScanningConfig(final IDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StartScanningConfig)) {
            return false;
        }
        final StartScanningConfig that = (StartScanningConfig) o;
        // A null device throws a NullPointerException here and in hashCode, so the device must be
        // non-null.
        return device.equals(that.device);

    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public Persistable getSession() {
        // Always null; no session is attached to this config.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The device is the only field written, and the parcel constructor reads exactly that one
        // back.
        dest.writeParcelable(device, flags);
    }

    protected StartScanningConfig(final Parcel in) {
        in.setDataPosition(in.dataPosition());
        // The IDevice class loader is used to find the parcelled device's class while it is
        // rebuilt.
        device = in.readParcelable(IDevice.class.getClassLoader());
    }

    public static final Parcelable.Creator<StartScanningConfig> CREATOR = new Parcelable
            .Creator<StartScanningConfig>() {
        @Override
        public StartScanningConfig createFromParcel(final Parcel source) {
            return new StartScanningConfig(source);
        }

        @Override
        public StartScanningConfig[] newArray(final int size) {
            // Returns an array whose entries are all null, as Parcelable.Creator requires for
            // newArray.
            return new StartScanningConfig[size];
        }
    };
}
