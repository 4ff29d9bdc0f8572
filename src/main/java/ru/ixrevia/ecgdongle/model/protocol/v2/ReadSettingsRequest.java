/*
 * Builds a request that writes eight bytes for report number 1, whose last byte selects a settings
 * set, checksummed at offset 1; a reply is expected.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import app.util.Crc8;
import app.util.StringFormats;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class ReadSettingsRequest extends DongleRequest {
    private final int indexSet;

    public ReadSettingsRequest(int indexSet) {
        this.indexSet = indexSet;

        ((Buffer) buffer).clear();
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);    // crc
        buffer.put((byte) 0x01);    // reportNumber
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        // indexSet is narrowed to its low byte, e.g. 257 is sent as 1.
        buffer.put((byte) indexSet);

        // Placed after all writes so the checksum over offset 2 onward includes indexSet.
        buffer.put(1, Crc8.checksum(buffer.array(), 2, buffer.array().length));
    }

    @Override
    public String toString() {
        return "ReadSettingsRequestV2{indexSet=" + indexSet +
                ", data=" + StringFormats.toHex(buffer.array(), false, 0, 0x9) +
                "}";
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
