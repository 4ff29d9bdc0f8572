package ru.ixrevia.transport.device;

import app.channel.ChannelProcessor;
import app.dongle.signal.Lead;

/**
 * Which leads a device records as channels (in channel order), which leads its stream holds
 * (outputs: StreamBuffer's rows) and which leads the views draw (inputs: StreamBuffer.sinks, in
 * Lead order, as the Canvas view labels its rows by Lead.ALL). Channel 0 is lead II and channel 1
 * is lead III; the limb leads I, aVR, aVL and aVF are computed from these two
 * (ComputedLeadSignal, EcgDataPacket). Further channels are chest leads.
 */
public enum ChannelLayout implements ChannelProcessor {
    Channels2(new Lead[]{Lead.II, Lead.III}),
    Channels3(new Lead[]{Lead.II, Lead.III, Lead.V1}),
    Channels4(new Lead[]{Lead.II, Lead.III, Lead.V1, Lead.V2}),
    Channels8(new Lead[]{Lead.II, Lead.III, Lead.V1, Lead.V2, Lead.V3, Lead.V4, Lead.V5, Lead.V6});

    private final Lead[] recorded;
    private final Lead[] inputs;
    private final Lead[] outputs;

    ChannelLayout(Lead[] recorded) {
        this.recorded = recorded;
        // Every recorded lead first, in channel order (ChannelState selects the first output lead
        // and uses its channel index), then the limb leads computed from channels 0 and 1.
        outputs = new Lead[recorded.length + Lead.ALL.length - 2];
        System.arraycopy(recorded, 0, outputs, 0, recorded.length);
        int next = recorded.length;
        for (Lead lead : Lead.ALL) {
            if (lead != recorded[0] && lead != recorded[1])
                outputs[next++] = lead;
        }
        inputs = outputs.clone();
        java.util.Arrays.sort(inputs);
    }

    /**
     * Throws for a channel count no device has.
     */
    public static ChannelLayout forChannelCount(int channels) {
        for (ChannelLayout layout : values()) {
            if (layout.recorded.length == channels)
                return layout;
        }
        throw new IllegalArgumentException("not supported channels amount: " + channels);
    }

    @Override
    public Lead[] getInputLeads() {
        return inputs;
    }

    @Override
    public Lead[] getOutputLeads() {
        return outputs;
    }

    /**
     * Number of recorded channels the lead is made of: 1 for a recorded lead, 2 for a lead computed
     * from channels 0 and 1, 0 for a lead this layout does not have.
     */
    @Override
    public int getLeadLength(Lead lead) {
        if (indexOfLead(lead) >= 0)
            return 1;
        for (Lead l : outputs) {
            if (l == lead)
                return 2;
        }
        return 0;
    }

    /**
     * Copies length samples of every row from input (starting at srcOffset) to output (starting
     * at destOffset); rows are output leads on both sides. ReadBatch.copyInto passes its own rows
     * first and the caller's target rows third.
     */
    @Override
    public void filterSamples(float[][] input, int srcOffset, float[][] output, int destOffset, int length) {
        int rows = Math.min(output.length, input.length);
        for (int i = 0; i < rows; i++) {
            System.arraycopy(input[i], srcOffset, output[i], destOffset, length);
        }
    }

    /**
     * Channel index of a recorded lead, or -1 when the lead is computed or absent.
     */
    @Override
    public int indexOfLead(Lead lead) {
        for (int i = 0; i < recorded.length; i++) {
            if (recorded[i] == lead)
                return i;
        }
        return -1;
    }
}
