/*
 * Sends bytes 2 and 3, with the rest of the buffer zero, and expects a reply.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class StatusRequest extends DongleRequest {

    public StatusRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 3);
    }

    @Override
    public boolean expectsReply() {
        return true;
    }
}
