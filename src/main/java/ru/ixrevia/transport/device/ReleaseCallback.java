/*
 * Holds its device, and onReleased is called once DongleManager.disconnect has released the
 * dongle.
 */
package ru.ixrevia.transport.device;

public abstract class ReleaseCallback<T extends IDevice>
{
	private final T device;

	public ReleaseCallback(T device)
	{
		this.device = device;
	}

	public abstract void onReleased();

}
