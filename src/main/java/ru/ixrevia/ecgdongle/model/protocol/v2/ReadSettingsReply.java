/*
 * Parses a settings reply holding a report number, a mode byte and six doubles, then copies them
 * into a SettingsV2. The mode picks which channels the six values belong to, as three
 * level/amplitude pairs. A full set for eight channels therefore needs the replies for modes 0, 1
 * and 2. parse runs in the constructor, and applyTo is called later with the target settings.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.ecgdongle.model.settings.SettingsV2;
import ru.ixrevia.transport.device.DeviceParams;

public class ReadSettingsReply extends DongleReply {
    private int reportNumber;
    private int mode2;
    /**
     * Filled in pairs: even indexes are levels, odd ones are amplitudes.
     */
    private double[] coefficients = new double[6];

    public ReadSettingsReply(ByteBuffer buffer) {
        super(buffer);

        parse(buffer);
    }

    public void applyTo(SettingsV2 se, DeviceParams id) {
        se.reportNumber = this.reportNumber;

        switch (mode2) {
            case 0:
                se.levels[0] = coefficients[0];
                se.amplitudes[0] = coefficients[1];
                se.levels[1] = coefficients[2];
                se.amplitudes[1] = coefficients[3];
                // A third channel takes the last pair here only when there are exactly three
                // channels; with more, channel 2 comes from mode 1.
                if (se.channelCount == 3) {
                    se.levels[2] = coefficients[4];
                    se.amplitudes[2] = coefficients[5];
                }
                // This overrides the levels just read, so the constant values win.
                if (se.channelCount == 8 && id != null
                        && id.frameSize == 33554695) {

                    // fixed levels for this particular device
                    se.levels[0] = 4.843509590535836d;
                    se.levels[1] = 4.843509590535836d;
                }
                break;

            case 1:
                // Mode 1 fills channels 2 and 3 when there are more than three channels, and
                // channel 4 only when there are more than four.
                if (se.channelCount > 3) {
                    se.levels[2] = coefficients[0];
                    se.amplitudes[2] = coefficients[1];
                    se.levels[3] = coefficients[2];
                    se.amplitudes[3] = coefficients[3];

                    if (se.channelCount > 4) {
                        se.levels[4] = coefficients[4];
                        se.amplitudes[4] = coefficients[5];
                    }
                }
                break;

            case 2:
                if (se.channelCount > 4) {
                    se.levels[5] = coefficients[0];
                    se.amplitudes[5] = coefficients[1];
                    se.levels[6] = coefficients[2];
                    se.amplitudes[6] = coefficients[3];
                    se.levels[7] = coefficients[4];
                    se.amplitudes[7] = coefficients[5];
                }
                break;

            default:
        }

        // Runs for every mode, including unrecognised ones whose coefficients are ignored.
        se.setFlag(mode2);
    }

    public void parse(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        // Layout: bytes 2-3 hold the unsigned report number, 4-6 are skipped, 7 is the mode, and
        // 8-55 hold six doubles.
        reportNumber = buffer.getChar() & 0xFFFF;
        // three bytes not used here
        buffer.get();
        buffer.get();
        buffer.get();
        mode2 = buffer.get() & 0xFF;

        for (int i = 0; i < coefficients.length; i++)
            coefficients[i] = buffer.getDouble();
    }

    @Override
    public String toString() {
        if (mode == null)
            return "ReadSettingsReply - data not parced";

        return String.format(Locale.US, "ReadSettingsReply : hidReportNum: %d, reply num: %d, mode: %d", hidReportNum, replyNum, mode.getBits());
    }
}
