/*
 * Writes bytes 2, 1, 1, then a 4-byte frequency index at bytes 3–6, two gain doubles at bytes
 * 7–22, and two 16-bit thresholds at bytes 23–26. A reply is expected only when streaming was
 * requested.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.ecgdongle.model.settings.SettingsV1;

public class WriteSettingsRequest extends DongleRequest {
    SettingsV1 settings;
    boolean streaming;

    public WriteSettingsRequest(SettingsV1 settings, boolean streaming) {
        this.settings = settings;
        this.streaming = streaming;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 1);
        buffer.put((byte) 1);

        buffer.putInt(settings.rejectionFrequency.getIndex());
        buffer.putDouble(settings.gainZero);
        buffer.putDouble(settings.gainOther);
        // The char cast keeps the low 16 bits, so 70000 is sent as 4464.
        buffer.putChar((char) settings.rfThreshold);
        buffer.putChar((char) settings.rqThreshold);
    }

    @Override
    public boolean expectsReply() {
        return streaming;
    }
}
