/*
 * Takes one block of samples for every lead from a FloatSignal and feeds them, interleaved sample
 * by sample across leads, into a ChannelSelector until it picks a lead. The block length is the
 * device's lead delay. The selector's rate comes from the first lead the device knows, so its
 * window is counted in that lead's samples. The selector's windows persist between calls, so later
 * blocks keep filling them.
 */
package ru.ixrevia.common.ecg.leads;

import app.channel.ChannelState;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;

import ru.ixrevia.transport.device.ChannelBuffer;

public class ChannelSampler
{
    private final ChannelState device;
    private final Lead[] channels;
    private final int sampleCount;
    private final double[][] samples;
    private final ChannelSelector selector;
    private Lead selected;

    // Sample rate in Hz of the first channel the device knows, 1000 Hz otherwise.
    private static double pickSampleRate(ChannelState device, Lead[] channels) {
        for (Lead lead: channels) {
            ChannelBuffer cb = device.findLead(lead);
            if (cb != null) {
                // A period of 4 gives 250 Hz.
                return 1000.0f / cb.getPeriod();
            }
        }
        return 1000.0;
    }

    public ChannelSampler(ChannelState device, Lead[] channels) {
        this.device = device;
        this.channels = channels;
        // Fixed here, so every call reads and reuses blocks of this length.
        sampleCount = device.getLeadDelay();
        samples = new double[channels.length][sampleCount];
        double rate = pickSampleRate(device, channels);
        selector = new ChannelSelector(rate, channels);
    }

    public Lead sample(FloatSignal signal) {
        int count = 0;
        while (count < channels.length) {
            signal.getDoubleRange(channels[count], 0, sampleCount, samples[count]);
            count += 1;
        }
        int index = 0;
        // Sample i of every lead goes in before sample i + 1, so all windows fill at the same
        // pace.
        while (index < sampleCount) {
            for (count = 0; count < channels.length; count += 1) {
                if (selector.addSample(channels[count], samples[count][index])) {
                    selected = selector.getSelected();
                    // A selection yields null when no lead scored above zero, and sampling then
                    // goes on.
                    if (selected != null)
                        return selected;
                }
            }
            index += 1;
        }
        return null;
    }

    public Lead getSelected() {
        return selected;
    }
}
