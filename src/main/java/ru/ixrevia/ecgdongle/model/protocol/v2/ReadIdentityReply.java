/*
 * Decodes a device description reply into DeviceParams. It reads a UUID, device id, frequency,
 * frame size and channel count at fixed offsets starting at byte 2.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.transport.device.DeviceParams;

public class ReadIdentityReply extends DongleReply {
    DeviceParams identity;

    public ReadIdentityReply(ByteBuffer buffer) {
        super(buffer);

        parse(buffer);
    }

    public DeviceParams getIdentity() {
        return identity;
    }

    public void parse(ByteBuffer buffer) {
        // skip the two header bytes
        ((Buffer) buffer).position(2);
        // The low half of the UUID comes first on the wire, so lsb is read before msb.
        long lsb = buffer.getLong();
        long msb = buffer.getLong();
        UUID ident = new UUID(msb, lsb);

        int deviceId = buffer.getInt();
        int frequence = buffer.getInt();
        int frameSize = buffer.getInt();
        // Masking gives 0..255 instead of a negative count for bytes above 127.
        int channelNum = buffer.get() & 0xFF;

        identity = new DeviceParams(ident, deviceId, frequence, frameSize, channelNum);
    }

}
