/*
 * States a device's permission can be in: no device, permission requested, permission already
 * held, or an unsupported device.
 */
package ru.ixrevia.transport.device;

public enum PermissionState {
    NoDevice,
    PermissionRequested,
    HadPermission,
    UnsupportedDevice
}
