/*
 * Creates empty combined ECG signals, each sized to the device's output lead count and unit buffer
 * size and tagged with the given mode, the device config and the start time.
 */
package ru.ixrevia.ecgdongle.export;

import app.channel.ChannelState;
import app.dongle.signal.AbstractSignal;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.ComputedLeadSignal;
import ru.ixrevia.common.feature.api.EventFactory;
import ru.ixrevia.transport.device.DeviceInfoBase;

public class EcgRecordFactory implements EventFactory
{
    final ChannelState device;
    final int version;
    final int bufferSize;
    
    public EcgRecordFactory(ChannelState device)
    {
        this.device = device;
        // Read once at construction; the cast requires the device info to be a DeviceInfoBase.
        version = ((DeviceInfoBase)device.getDeviceInfo()).getVersion();
        bufferSize = device.getUnit().getBufferSize();
    }
    
    @Override
    public CombinedSignal create(int signalType, int[] samples, long baseTime)
    {
        AbstractSignal s = new ComputedLeadSignal(device.getOutputLeads().length, bufferSize, null);
        s.setMode(signalType);
        s.setConfig(device);
        s.setTimestamp(baseTime);
        return s;
    }    
}
