/*
 * Supplies a human-readable display name for device information.
 */
package ru.ixrevia.transport.device;

public interface DeviceLabel
{
	String getDisplayName();
}
