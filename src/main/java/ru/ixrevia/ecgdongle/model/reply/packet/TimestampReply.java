/*
 * After the base header, reads one little-endian long at bytes 2–9 as the device time.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;

public class TimestampReply extends DongleReply {
    private long deviceTime;

    public TimestampReply(ByteBuffer buffer) {
        super(buffer);
        parseDeviceTime(buffer);
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public void parseDeviceTime(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        deviceTime = buffer.getLong();
    }

}
