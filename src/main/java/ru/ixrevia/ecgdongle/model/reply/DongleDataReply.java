/*
 * Holds one packet of streamed samples as an int matrix [channel][sample], with a reference count,
 * observer slots and the channel timeline set by setConfig. Samples arrive either from raw bytes
 * through parseHeader or from a flat int array through onSamples. A pooled object is reused by
 * calling readHeader, which resets all per-use state before parsing. release hands the object back
 * to its owner pool once the counter reports the last reference gone. Methods that read timeline
 * (getRecordLength, alignTo, getLeadOffset, getSelectedDoubles) need setConfig to have been called
 * first.
 */
package ru.ixrevia.ecgdongle.model.reply;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import app.dongle.Factories;
import app.channel.ChannelState;
import app.driver.SampleListener;
import app.dongle.signal.Evictable;
import app.dongle.signal.Lead;
import app.dongle.signal.ObserverSlots;
import app.dongle.signal.Signal;
import app.util.ReferenceCounted;
import ru.ixrevia.transport.device.DeviceSession;

public abstract class DongleDataReply
        extends DongleReply
        implements DeviceSession, SampleListener {
    /**
     * reset() in readHeader restarts the count for a reused object, and release() recycles the
     * object only when the counter's release returns true.
     */
    protected final ReferenceCounted refCount = Factories.counterFactory.create();
    protected boolean modified = false;
    protected int sequence = 0;
    protected final int channels;
    protected final int samples;
    protected int packetNumber;
    protected long startTime;
    protected long endTick;
    /**
     * Stays null until setConfig runs, and readHeader puts it back to null. LeadDataReply returns
     * zeros while it is null.
     */
    protected ChannelState timeline;
    protected int[][] data;
    protected final ObserverSlots smoother;
    private boolean complete;
    /**
     * May be null, in which case release leaves the object to the garbage collector instead of
     * recycling it.
     */
    private final DataReplyPool owner;

    public DongleDataReply(ByteBuffer buffer, int channels, int samples, DataReplyPool owner) {
        super(buffer);
        this.channels = channels;
        this.samples = samples;
        // Indexed [channel][sample]. The size is fixed for the object's life, which is why the
        // pool checks the channel and sample counts before taking it back.
        this.data = new int[channels][samples];
        this.smoother = new ObserverSlots(samples);
        this.owner = owner;
    }

    public DongleDataReply(int channels, int samples, DataReplyPool owner) {
        this.channels = channels;
        this.samples = samples;
        this.data = new int[channels][samples];
        this.smoother = new ObserverSlots(samples);
        this.owner = owner;
    }

    public void parseHeader(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        // A fresh DongleMode replaces the shared NONE constant instead of mutating it, which would
        // change NONE for every user.
        if (mode == null || mode == DongleMode.NONE) this.mode = new DongleMode(buffer.get());
        else mode.setBits(buffer.get());
        // Masked to 0..255, so a byte 0xC8 gives 200 rather than -56.
        replyNum = buffer.get() & 0xFF;
        // samples are interleaved by channel; a short packet just ends early
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < channels; j++) {
                // Entries not reached keep whatever values they held before, which for a reused
                // object are the previous packet's samples.
                if (buffer.remaining() < 2) {
                    return;
                }
                // Read little-endian and signed, so the bytes 0xFF 0xFF store -1 in the int array.
                short receivedSample = buffer.getShort();
                this.data[j][i] = receivedSample;
            }
        }
    }

    @Override
    public long getTimestamp() {
        return startTime;
    }

    @Override
    public abstract void getDoubleRange(Lead lead, int index, int count, double[] buffer);

    @Override
    public boolean isOpen() {
        // Reads bit 1 of the mode byte. mode is null until a header is parsed, so calling this
        // before then throws NullPointerException.
        return mode.hasFlag1();
    }

    @Override
    public int getId() {
        return packetNumber;
    }

    @Override
    public void acquire() {
        refCount.acquire();
    }

    @Override
    public void getFloats(Lead lead, float[] buffer) {
        // Covers all samples of the packet (data[0].length), so buffer must hold at least that
        // many entries.
        getFloatRange(lead, 0, data[0].length, buffer);
    }

    @Override
    public int[][] getBuffer() {
        return data;
    }

    @Override
    public long getRecordLength() {
        return timeline.getRecordLength(this);
    }

    @Override
    public void setMode(int startSample) {
        // This int overload stores packetNumber only. Mode bits go through
        // DongleReply.setMode(byte).
        this.packetNumber = startSample;
    }

    @Override
    public ObserverSlots getObservers() {
        return smoother;
    }

    @Override
    public int getIndex() {
        return sequence;
    }

    @Override
    public int length() {
        return data[0].length;
    }

    @Override
    public void getSelectedDoubles(double[] buffer) {
        // The lead comes from the timeline and the count from buffer.length, so the buffer must
        // not be longer than the sample count.
        getDoubleRange(timeline.getLead(), 0, buffer.length, buffer);
    }

    @Override
    public void copyFrom(int[][] data) {
        // Rows and lengths come from the source array. A source with more channels or samples than
        // this object throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i++) {
            System.arraycopy(data[i], 0, this.data[i], 0, data[i].length);
        }
    }

    @Override
    public boolean isFinished() {
        return complete;
    }

    @Override
    public void setFlagged(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean isDiscarded() {
        return false;
    }

    @Override
    public void addObserver(int lead, int sample, Evictable value) {
        // The lead argument is ignored; observers are keyed by sample index only.
        smoother.add(sample, value);
    }

    @Override
    public void onSamples(int[] buffer) {
        // Input is channel-major followed by three trailing ints. With 2 channels and 4 samples,
        // channel 0 comes from [0..3], channel 1 from [4..7], and the packet number, sequence and
        // mode sit at [8], [9] and [10].
        for (int i = 0; i < channels; i++) {
            System.arraycopy(buffer, i * samples, data[i], 0, samples);
        }
        // after the samples: packet number, sequence, mode bits
        int misc = channels * samples;
        packetNumber = buffer[misc];
        // Takes the low byte of the same value, so a packet number of 300 gives replyNum 44.
        replyNum = buffer[misc] & 0xFF;
        sequence = buffer[misc + 1];
        // The byte cast selects DongleReply.setMode(byte). Without it, setMode(int) would
        // overwrite packetNumber instead of the mode.
        setMode((byte) buffer[misc + 2]);
        if (smoother != null) smoother.clear();
        this.complete = false;
    }

    @Override
    public void release() {
        // A reply counts as returned to the pool only when its last holder calls release. An extra
        // release may recycle it while it is still in use.
        if (refCount.release()) {
            if (owner != null) {
                owner.recycle(this);
            }
        }
    }

    @Override
    public void alignTo(Signal slot) {
        // endTick is the slot's timestamp plus the total size of lead 0 in the timeline.
        endTick = slot.getTimestamp() + timeline.getLeads()[0].getTotalSize();
    }

    @Override
    public int getLeadOffset() {
        return timeline.getLeads()[0].getTotalSize();
    }

    @Override
    public String toString() {
        if (mode == null) return "DongleDataReply - data not parced";
        else return String.format(Locale.US, "DongleDataReply : #%d reply num: %d, mode: %d", packetNumber, replyNum, mode.getBits());
    }

    @Override
    public void finish() {
        this.complete = true;
    }

    @Override
    public int getExtraOffset() {
        return 0;
    }

    @Override
    public void setConfig(ChannelState state) {
        this.timeline = state;
        // With a lead 0 total size of 250, startTime is set 250 ms before now. Without a state, 15
        // is subtracted instead.
        startTime = System.currentTimeMillis() - (state == null ? 15 : state.getLeads()[0].getTotalSize());
    }

    @Override
    public DongleMode getMode() {
        return mode;
    }

    @Override
    public void readHeader(ByteBuffer buffer) {
        this.packetNumber = 0;
        this.modified = false;
        this.startTime = 0L;
        this.endTick = 0L;
        this.timeline = null;
        this.sequence = 0;
        refCount.reset();
        this.complete = false;
        if (this.smoother != null) this.smoother.clear();
        super.readHeader(buffer);
        parseHeader(buffer);
    }

}
