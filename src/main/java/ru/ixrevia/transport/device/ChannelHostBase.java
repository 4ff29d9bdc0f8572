package ru.ixrevia.transport.device;

/**
 * A device descriptor that hosts the channel data it produces itself (the demo dongle).
 */
public interface ChannelHostBase extends DeviceDescriptor {
}
