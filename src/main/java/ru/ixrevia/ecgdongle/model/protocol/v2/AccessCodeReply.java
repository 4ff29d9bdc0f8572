/*
 * Parses a device reply carrying an access code, which is read as one eight-byte value right after
 * the header.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;

public class AccessCodeReply extends DongleReply {
    long accessCode;

    public AccessCodeReply(ByteBuffer buffer) {
        super(buffer);

        parse(buffer);
    }

    public long getAccessCode() {
        return accessCode;
    }

    public void parse(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        // The absolute position 2 skips the two header bytes, so calling parse again reads the
        // same value.
        accessCode = buffer.getLong();
    }
}
