/*
 * Interface to a USB dongle: initialise it, write buffers, send requests whose bytes come from a
 * BufferSource, and read buffers either blocking or not. It also registers a SampleListener and
 * builds FilterInfo objects, either from a pool and device status or from a ChannelState. Failures
 * surface as the declared initialise, request-failed and timeout exceptions.
 */
package app.driver;

import app.channel.ChannelState;
import app.util.SizedObjectPool;

import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public interface DongleDriver {
    void initialise() throws InitialiseUsbException;
    void writeBuffer(ByteBuffer buf);
    void sendRequest(BufferSource source) throws UsbRequestFailedException, UsbRequestTimeoutException;
    ByteBuffer readBuffer(boolean block) throws UsbRequestFailedException;
    void setListener(SampleListener listener);
    FilterInfo createFilter(SizedObjectPool pool, DeviceStatus dv, FilterSettings settings);
    FilterInfo createFilterFor(ChannelState c, FilterSettings settings);
}
