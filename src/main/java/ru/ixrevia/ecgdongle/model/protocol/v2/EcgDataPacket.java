/*
 * Holds one packet of multichannel ECG samples and converts its integer samples to physical values
 * for a requested lead. Scaling comes from the ChannelConfig held by the timeline's unit. Each raw
 * value is multiplied by 1/(averageValue*maxValue), offset by the channel amplitude and then
 * multiplied by the channel level. A lead with its own channel is converted directly. Leads I,
 * aVR, aVL and aVF, when not mapped to a channel, are computed from channels 0 and 1. The float
 * and double methods apply the same formulas at different precision.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;
import app.util.SharedResource;

import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.model.reply.DataReplyPool;
import ru.ixrevia.ecgdongle.model.reply.DongleDataReply;
import ru.ixrevia.transport.device.ChannelConfig;

public class EcgDataPacket extends DongleDataReply implements FloatSignal, SignalBuffer, SharedResource {
    /**
     * Used when a raw frame is at hand; the header is parsed right after the base class has taken
     * the buffer.
     */
    public EcgDataPacket(ByteBuffer buffer, int channelCount, int dataSize, DataReplyPool owner) {
        super(buffer, channelCount, dataSize, owner);

        parseHeader(buffer);
    }

    @Override
    public void getFloatRange(Lead lead, int start, final int end, float[] buffer) {
        ChannelConfig cfg = (ChannelConfig) timeline.getUnit();
        // int mv per value
        float scale = 1.f / (cfg.averageValue * cfg.maxValue);
        float mi, ai;
        // A negative index means the lead has no channel of its own and must be derived.
        final int i = cfg.getSettings().indexOfLead(lead);
        if (i >= 0) {
            // one channel
            int[] data = this.data[i];
            int b = 0;
            mi = (float) cfg.levels[i];
            ai = (float) cfg.amplitudes[i];
            // Output fills from index 0 however large start is, so the caller's array needs end -
            // start slots; a start at or past end writes nothing.
            while (start < end) {
                buffer[b++] = ((float) data[start++] * scale + ai) * mi;
            }
        } else {
            // lead derived from the first two channels
            int[]
                    d0 = data[0],
                    d1 = data[1];
            double[]
                    mm = cfg.levels,
                    aa = cfg.amplitudes;
            float
                    m0 = (float) mm[0],
                    m1 = (float) mm[1],
                    a0 = (float) aa[0],
                    a1 = (float) aa[1];
            int b = 0;
            // With c0 and c1 the converted values of channels 0 and 1: I = c0 - c1, aVR = c1/2 -
            // c0, aVL = c0/2 - c1, aVF = (c0 + c1)/2.
            switch (lead) {
                case I:
                    while (start < end) {
                        buffer[b++] = ((float) d0[start] * scale + a0) * m0 - ((float) d1[start] * scale + a1) * m1;
                        start++;
                    }
                    break;
                case aVR:
                    while (start < end) {
                        buffer[b++] = ((float) d1[start] * scale + a1) * m1 / 2 - ((float) d0[start] * scale + a0) * m0;
                        start++;
                    }
                    break;
                case aVL:
                    while (start < end) {
                        buffer[b++] = ((float) d0[start] * scale + a0) * m0 / 2 - ((float) d1[start] * scale + a1) * m1;
                        start++;
                    }
                    break;
                case aVF:
                    while (start < end) {
                        buffer[b++] = (((float) d0[start] * scale + a0) * m0 + ((float) d1[start] * scale + a1) * m1) / 2f;
                        start++;
                    }
                    break;
                // Any other unmapped lead leaves the output array unchanged.
                default:
            }
        }
    }

    @Override
    public void getDoubleRange(Lead lead, int start, final int end, double[] buffer) {
        ChannelConfig cfg = (ChannelConfig) timeline.getUnit();
        // int mv per value
        double scale = 1.0F / (cfg.averageValue * cfg.maxValue);
        double mi, ai;
        final int i = cfg.getSettings().indexOfLead(lead);
        if (i >= 0) {
            // one channel
            int[] data = this.data[i];
            int b = 0;
            mi = cfg.levels[i];
            ai = cfg.amplitudes[i];
            while (start < end) {
                buffer[b++] = (data[start++] * scale + ai) * mi;
            }
        } else {
            // lead derived from the first two channels
            int[]
                    d0 = data[0],
                    d1 = data[1];
            double[]
                    mm = cfg.levels,
                    aa = cfg.amplitudes;
            double
                    m0 = mm[0],
                    m1 = mm[1],
                    a0 = aa[0],
                    a1 = aa[1];
            int b = 0;
            switch (lead) {
                case I:
                    while (start < end) {
                        buffer[b++] = (d0[start] * scale + a0) * m0 - (d1[start] * scale + a1) * m1;
                        start++;
                    }
                    break;
                case aVR:
                    while (start < end) {
                        buffer[b++] = (d1[start] * scale + a1) * m1 / 2 - (d0[start] * scale + a0) * m0;
                        start++;
                    }
                    break;
                case aVL:
                    while (start < end) {
                        buffer[b++] = (d0[start] * scale + a0) * m0 / 2 - (d1[start] * scale + a1) * m1;
                        start++;
                    }
                    break;
                case aVF:
                    while (start < end) {
                        buffer[b++] = ((d0[start] * scale + a0) * m0 + (d1[start] * scale + a1) * m1) / 2.0;
                        start++;
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Builds a packet without a source buffer, so no header is parsed here.
     */
    public EcgDataPacket(int channelCount, int dataSize, DataReplyPool owner) {
        super(channelCount, dataSize, owner);
    }
}
