/*
 * Builds a request that writes three bytes, for report number 3 with no parameters, checksummed at
 * offset 1; a reply is expected.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import app.util.Crc8;
import app.util.StringFormats;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class ReadIdentityRequest extends DongleRequest {
    public ReadIdentityRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);    // crc
        buffer.put((byte) 0x03);    // reportNumber

        // This must follow the header writes; the CRC spans offset 2 to the end of the backing
        // array.
        buffer.put(1, Crc8.checksum(buffer.array(), 2, buffer.array().length));
    }

    @Override
    public String toString() {
        return "ReadIdentityRequestV2{data=" + StringFormats.toHex(buffer.array(), false, 0, 0x4) + "}";
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
