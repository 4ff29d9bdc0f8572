/*
 * Immutable holder with two shapes: a device, session and filter with source null, or a controller
 * event with the other three fields null; checking source for null tells the shapes apart.
 */
package app.output;

import app.research.device.ControllerEvent;

import ru.ixrevia.transport.device.DeviceInfo;
import ru.ixrevia.transport.device.DeviceSession;
import ru.ixrevia.transport.filter.FilterInfo;

public class DeviceOutput {
    public final DeviceInfo device;
    public final DeviceSession packet;
    public final FilterInfo filter;
    public final ControllerEvent source;

    public DeviceOutput(DeviceInfo device, DeviceSession packet, FilterInfo filter) {
        this.device = device;
        this.packet = packet;
        this.filter = filter;
        this.source = null;
    }

    public DeviceOutput(ControllerEvent source) {
        this.source = source;
        this.device = null;
        this.packet = null;
        this.filter = null;
    }
}
