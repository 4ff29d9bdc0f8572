/*
 * Sends bytes 2, 2 and then the mode byte. createIdle sends mode 0 and createStart sends the
 * streaming mode 0x09.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;
import java.util.Locale;

import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class ChangeModeRequest extends DongleRequest {
    final DongleMode mode;

    public ChangeModeRequest(DongleMode mode) {
        // Kept only so that toString can report the bits.
        this.mode = mode;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put(mode.getBits());
    }

    public static ChangeModeRequest createIdle() {
        return new ChangeModeRequest(new DongleMode((byte) 0));
    }

    public static ChangeModeRequest createStart() {
        return new ChangeModeRequest(DongleMode.ofStreaming());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ChangeModeRequest: %d", mode.getBits());
    }
}
