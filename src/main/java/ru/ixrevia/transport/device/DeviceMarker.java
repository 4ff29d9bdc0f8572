/*
 * Empty marker type that DeviceSession extends; it declares no methods.
 */
package ru.ixrevia.transport.device;

public interface DeviceMarker
{
}
