/*
 * Sends bytes 2, 1, 0 and marks itself as expecting a reply.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class InitRequest extends DongleRequest {

    public InitRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 1);
        buffer.put((byte) 0);
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
