/*
 * Builds a request that writes four bytes: the header, report number 6 and one zero parameter
 * byte, with a checksum at offset 1; callers should wait for a reply.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import app.util.Crc8;
import app.util.StringFormats;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class GetAccessCodeRequest extends DongleRequest {
    public GetAccessCodeRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);    // crc
        buffer.put((byte) 0x06);    // reportNumber
        buffer.put((byte) 0x00);

        // Computed after the payload so the checksum covers it; the absolute put does not move the
        // position.
        buffer.put(1, Crc8.checksum(buffer.array(), 2, buffer.array().length));
    }

    @Override
    public String toString() {
        return "GetAccessCodeRequestV2{data=" + StringFormats.toHex(buffer.array(), false, 0, 0x5) + "}";
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
