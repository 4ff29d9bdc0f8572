/*
 * Base of replies from the device. It timestamps the message with the wall clock, switches the
 * buffer to little-endian and reads byte 0 as the protocol id and byte 1 as the report number. The
 * constructor handles new objects and readHeader handles reused ones, and both leave the buffer at
 * position 2 for subclass parsing.
 */
package ru.ixrevia.ecgdongle.model.reply;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ixrevia.transport.device.DeviceMarker;

public abstract class DongleReply extends DongleMessage implements DeviceMarker {
    public static volatile boolean enabled = false;
    protected byte protocolId;
    protected byte hidReportNum;
    protected DongleMode mode;
    protected int replyNum;
    protected long timestamp;

    public DongleReply(ByteBuffer buffer) {
        this.timestamp = System.currentTimeMillis();
        // The byte order is set here so that later multi-byte reads in subclasses use
        // little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).rewind();
        protocolId = buffer.get();
        hidReportNum = buffer.get();
    }

    public DongleReply() {
    }

    public void setMode(byte modeBits) {
        // The shared NONE mode is swapped for a fresh object so that it is never modified.
        if (mode == null || mode == DongleMode.NONE) mode = new DongleMode(modeBits);
        else mode.setBits(modeBits);
    }

    public DongleMode getMode() {
        return mode;
    }

    protected void readHeader(ByteBuffer buffer) {
        this.timestamp = System.currentTimeMillis();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).rewind();
        protocolId = buffer.get();
        hidReportNum = buffer.get();
    }
}
