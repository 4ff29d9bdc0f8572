/*
 * Sends bytes 2, 5, the mode bits and the frequency index, then the 8-byte little-endian timestamp
 * at bytes 4–11. create uses the streaming mode 0x09.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class SetTimeRequest extends DongleRequest {
    final DongleMode mode;

    public SetTimeRequest(DongleMode mode, MainsFrequency frequency, long timeStamp) {
        this.mode = mode;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 5);
        buffer.put(mode.getBits());
        buffer.put((byte) frequency.getIndex());
        buffer.putLong(timeStamp);
    }

    public static SetTimeRequest create(MainsFrequency frequency, long timeStamp) {
        return new SetTimeRequest(DongleMode.ofStreaming(), frequency, timeStamp);
    }
}
