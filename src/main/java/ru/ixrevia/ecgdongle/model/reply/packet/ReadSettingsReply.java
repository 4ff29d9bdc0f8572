/*
 * Parses the settings reply, all little-endian. Byte 2 is the mode and byte 3 the mains frequency
 * index. Bytes 4–11 and 12–19 hold two gain doubles, and bytes 20–25 hold three unsigned 16-bit
 * values. Bytes 26 and 27 are unsigned, and bytes 28–29 hold an unsigned 16-bit fValue. isValid
 * accepts the result only if both gains and fValue are positive.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.ecgdongle.model.settings.SettingsV1;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class ReadSettingsReply extends DongleReply {
    SettingsV1 settings;

    public ReadSettingsReply(ByteBuffer buffer) {
        super(buffer);
        parseSettings(buffer);
    }

    public boolean isValid() {
        // A NaN gain fails the comparison and makes the reply invalid. fValue is masked to be
        // nonnegative, so only zero fails its check.
        return settings.gainZero > 0.0 && settings.gainOther > 0.0 && settings.fValue > 0;
    }

    public SettingsV1 getSettings() {
        return settings;
    }

    public void parseSettings(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        // A new DongleMode is always created here, and the settings object is built from it.
        this.mode = new DongleMode(buffer.get());
        settings = new SettingsV1(mode);

        byte baselineMode = buffer.get();
        settings.rejectionFrequency = MainsFrequency.fromIndex(baselineMode);
        settings.gainZero = buffer.getDouble();
        settings.gainOther = buffer.getDouble();

        // getChar is already unsigned, so the mask leaves values 0..65535 unchanged.
        settings.rfThreshold = buffer.getChar() & 0xFFFF;
        settings.rqThreshold = buffer.getChar() & 0xFFFF;
        settings.maxValue = buffer.getChar() & 0xFFFF;
        settings.medianValue = buffer.get() & 0xFF;
        settings.averageValue = buffer.get() & 0xFF;

        settings.fValue = buffer.getShort() & 0xFFFF;
    }

    @Override
    public String toString() {
        if (mode == null) return "ReadSettingsReply - data not parced";
        else
            return String.format(Locale.US, "ReadSettingsReply : hidReportNum: %d, reply num: %d, mode: %d", hidReportNum, replyNum, mode.getBits());
    }
}
