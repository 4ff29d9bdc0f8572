/*
 * Sends bytes 2, 6, two zero bytes and a zero long at bytes 4–11, and expects a reply.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class StopStreamRequest extends DongleRequest {

    public StopStreamRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 6);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putLong(0L);
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
