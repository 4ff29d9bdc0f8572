package app.dongle;

import android.content.Context;

import app.research.device.Attachable;
import app.research.device.ControllerEvent;
import app.research.device.DeviceState;
import app.research.device.Persistable;
import app.research.device.ResearchController;

import ru.ixrevia.transport.device.DeviceDescriptor;
import ru.ixrevia.transport.device.DongleManager;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * Incapsulate device transport and a device state machine; implement methods from {@link DeviceDescriptor}.
 */
public class DongleDevice
		implements DeviceDescriptor
{

	/**
	 * The only state this class holds; every DeviceDescriptor method below delegates to it.
	 */
	private final DongleManager transport;


	public DongleDevice(Context context,
	                    IDevice deviceInfo,
	                    Persistable config)
	{
		transport = new DongleManager(context, deviceInfo, config);
		// Observers are attached right after the transport is built, so transitions made inside
		// the DongleManager constructor are not seen here.
		transport.getController()
				.addStateObserver(this::onStateChanged)
				.addEventObserver(this::onSettingChanged);
	}


	/**
	 * Only UpdateFilterConfiguration is handled: it pushes the state machine's current filter
	 * flags to the I/O handler. Other events are ignored.
	 */
	private void onSettingChanged(ResearchController stateMachine,
	                              ControllerEvent event)
	{
		switch (event) {
			case UpdateFilterConfiguration:
				FilterSettings flags = stateMachine.getFilters();
				transport.ioHandler.requestScan(flags);
				break;
			default:
				break;
		}
	}

	private void onStateChanged(ResearchController stateMachine,
	                            DeviceState oldState,
	                            DeviceState newState)
	{
		// Stopped and Terminating both end in stop(false); states not listed cause no
		// action.
		switch (newState) {
			case Initialised:
				transport.ioHandler.requestConnect();
				break;
			case Stopping:
				transport.ioHandler.requestDisconnect();
				break;
			case Stopped:
			case Terminating:
				stop(false);
				break;
			default:
				break;
		}
	}


	@Override
	public long getStamp()
	{
		return transport.getStamp();
	}


	@Override
	public IDevice getDevice()
	{
		return transport.getDevice();
	}


	@Override
	public boolean isOpen()
	{
		return transport.isOpen();
	}


	@Override
	public ResearchController getController()
	{
		return transport.getController();
	}


	@Override
	public void stop(boolean wait)
	{
		transport.stop(wait);
	}


	/**
	 * The filter is queued on the transport, not applied at once.
	 */
	public void applyFilter(Attachable filter)
	{
		transport.enqueueRequest(filter);
	}


}
