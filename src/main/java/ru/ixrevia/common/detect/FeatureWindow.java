/*
 * Represents a run of frames from startIndex to endIndex inclusive that carries no samples, so
 * every read fills the target with zeros. It holds observer slots addressed by frame and by
 * position within the frame, so detector events can be attached to any frame it covers.
 */
package ru.ixrevia.common.detect;

import app.channel.ChannelState;
import app.dongle.signal.Evictable;
import app.dongle.signal.Lead;
import app.dongle.signal.ObserverSlots;
import app.dongle.signal.Signal;
import app.dongle.signal.SignalBuffer;

import java.util.Arrays;

import ru.ixrevia.transport.device.ChannelBuffer;

public class FeatureWindow implements Signal, SignalBuffer {

    public long timestamp;
    public final int startIndex;
    protected int lead;
    public final ObserverSlots buffer;
    public boolean flagged;

    protected int endIndex;

    final ChannelState detector;

    boolean complete;

    private int slot;
    private boolean marked;

    public FeatureWindow(ChannelState detector, int lead, int startIndex, int endIndex, boolean flagged) {
        this.detector = detector;
        this.startIndex = startIndex;
        slot = detector.getInitialOffset(this);
        this.lead = lead;
        this.endIndex = endIndex;
        this.flagged = flagged;
        ChannelBuffer ld = detector.getLeadAt(lead);
        int chanSize = ld.bufferSize * (endIndex - startIndex + 1);
        // Slot capacity is the lead's buffer size times the frame count, capped at 10000. For
        // example, buffer size 8 over 5 frames gives 40.
        buffer = new ObserverSlots(chanSize > 10000 ? 10000 : chanSize);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getIndex() {
        return startIndex;
    }

    @Override
    public int getId() {
        return lead;
    }

    public int getEnd() {
        return endIndex;
    }

    @Override
    public int length() {
        // The frame count times the lead's buffer size, without the 10000 cap used for the slots.
        return detector.getLeads()[lead].getBufferSize() * (endIndex - startIndex + 1);
    }

    @Override
    public void getFloats(Lead channelAt, float[] readTarget) {
        Arrays.fill(readTarget, 0);
    }

    @Override
    public void getSelectedDoubles(double[] readTarget) {
        Arrays.fill(readTarget, 0);
    }

    public int getFrameCount() {
        return endIndex - startIndex + 1;
    }

    @Override
    public void addObserver(int series, int position, Evictable value) {
        // The offset counts frames from startIndex at the lead delay per frame. For example, start
        // 100, delay 10, frame 103 and position 4 give 34.
        int offset = position + (series - startIndex) * detector.getLeadDelayAt(lead);
        buffer.add(offset, value);
    }

    @Override
    public ObserverSlots getObservers() {
        return buffer;
    }

    @Override
    public void setFlagged(boolean r) {
        this.marked = r;
    }

    @Override
    public void finish() {
        this.complete = true;
    }

    @Override
    public boolean isFinished() {
        return complete;
    }

    @Override
    public long getRecordLength() {
        return detector.getRecordLength(this);
    }

    @Override
    public boolean isDiscarded() {
        return flagged;
    }

    /**
     * A window holds no samples, so there is no lead timestamp to align.
     */
    @Override
    public void alignTo(Signal newSignal) {
    }

    @Override
    public int getLeadOffset() {
        // Reports the total size of lead 0, whatever lead this window uses.
        return detector.getLeads()[0].getTotalSize();
    }

    @Override
    public int getExtraOffset() {
        return 0;
    }
}
