/*
 * Sends bytes 2, 4, the frequency index and the channel gain. The gain is truncated to its low
 * byte, so 300 is sent as 44.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class SetConfigRequest extends DongleRequest {

    public SetConfigRequest(MainsFrequency frequency, int channelGain) {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 4);
        buffer.put((byte) frequency.getIndex());
        buffer.put((byte) channelGain);
    }

}
