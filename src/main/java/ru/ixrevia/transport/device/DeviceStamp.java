/*
 * Identifies a device either by a numeric stamp or by a small tag, with the other field fixed.
 */
package ru.ixrevia.transport.device;

public class DeviceStamp {

    public final int tag;
    public final long stamp;

    public DeviceStamp(final long stamp) {
        this.stamp = stamp;
        // The stamp constructor always sets the tag to 1. The tag constructor always sets the
        // stamp to 0.
        this.tag = 1;
    }

    public DeviceStamp(int tag) {
        this.tag = tag;
        this.stamp = 0;
    }
}
