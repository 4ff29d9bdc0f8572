/*
 * Two-channel data reply that derives limb leads from the channel arrays scaled by per-lead gains
 * from the timeline. With g0·c0 as II and g1·c1 as III, the code computes I = II − III, aVF = (II
 * + III) / 2, aVR = III/2 − II and aVL = II/2 − III. For example, c0 = 100, c1 = 40 and unit gains
 * give I 60, aVF 70, aVR −80 and aVL 10. The float path scales with getFloatScale and the double
 * path with getRawLevel.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;
import app.util.SharedResource;
import ru.ixrevia.ecgdongle.model.reply.DataReplyPool;
import ru.ixrevia.ecgdongle.model.reply.DongleDataReply;

public class LeadDataReply
        extends DongleDataReply
        implements FloatSignal,
        SignalBuffer, SharedResource {

    public LeadDataReply(ByteBuffer buffer, int samples, DataReplyPool owner) {
        super(buffer, 2, samples, owner);
        // The super constructor only read bytes 0–1, so the mode, reply number and samples are
        // parsed here.
        parseHeader(buffer);
    }

    public LeadDataReply(int samples, DataReplyPool owner) {
        super(2, samples, owner);
    }

    @Override
    public void getFloatRange(Lead lead, int index, int count, float[] buffer) {
        final int[] channel0 = data[0];
        final int[] channel1 = data[1];
        float[] result = buffer;
        // Without a timeline the whole buffer is zeroed, not just the requested range.
        if (timeline == null) {
            Arrays.fill(buffer, 0f);
            return;
        }
        // Gains are read from the timeline on every call, so a changed configuration applies
        // immediately.
        float gain0 = this.timeline.leads[0].getFloatScale();
        float gain1 = this.timeline.leads[1].getFloatScale();
        switch (lead) {
            case aVL:
                // count acts as an end index: with index 2 and count 5, samples 2..4 go to
                // result[0..2].
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i] / 2 - gain1 * channel1[i];
                }
                break;
            case aVR:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain1 * channel1[i] / 2 - gain0 * channel0[i];
                }
                break;
            case aVF:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = (gain0 * channel0[i] + gain1 * channel1[i]) / 2;
                }
                break;
            case I:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i] - gain1 * channel1[i];
                }
                break;
            case II:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i];
                }
                break;
            case III:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain1 * channel1[i];
                }
                break;
            // Any other lead leaves the buffer unchanged.
            default:
                break;
        }
    }

    @Override
    public void getDoubleRange(Lead lead, int index, int count, double[] buffer) {
        final int[] channel0 = data[0];
        final int[] channel1 = data[1];
        double[] result = buffer;
        if (timeline == null) {
            Arrays.fill(buffer, 0.0);
            return;
        }
        // This path scales by getRawLevel rather than getFloatScale, so its results can differ in
        // units from getFloatRange.
        double gain0 = this.timeline.leads[0].getRawLevel();
        double gain1 = this.timeline.leads[1].getRawLevel();
        switch (lead) {
            case aVL:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i] / 2.0d - gain1 * channel1[i];
                }
                break;
            case aVR:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain1 * channel1[i] / 2.0d - gain0 * channel0[i];
                }
                break;
            case aVF:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = (gain0 * channel0[i] + gain1 * channel1[i]) / 2.0d;
                }
                break;
            case I:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i] - gain1 * channel1[i];
                }
                break;
            case II:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain0 * channel0[i];
                }
                break;
            case III:
                for (int i = index, j = 0; i < count; i++, j++) {
                    result[j] = gain1 * channel1[i];
                }
                break;
            default:
                break;
        }
    }
}
