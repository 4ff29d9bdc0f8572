/*
 * Builds the control frame that stops or starts streaming, and the request expects no reply. The
 * constructor writes every field into the inherited buffer, then stores a checksum over the frame
 * at offset 1.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import app.util.Crc8;
import app.util.StringFormats;

import java.nio.Buffer;

import ru.ixrevia.ecgdongle.model.reply.DongleRequest;

public class ControlRequestV2 extends DongleRequest {
    private final Action action;
    private final long accessCode;
    private final int frequencyMultiplier;
    private final int average;
    private final int crutchesNum;

    public ControlRequestV2(Action action, long accessCode, int frequencyMultiplier, int average, int crutchesNum) {
        this.action = action;
        this.accessCode = accessCode;
        this.frequencyMultiplier = frequencyMultiplier;
        this.average = average;
        this.crutchesNum = crutchesNum;

        ((Buffer) buffer).clear();
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x00);    // crc
        buffer.put((byte) 0x02);    // reportNumber
        // The enum's ordinal is the wire value (Stop 0, Start 1, TestStart 2), so reordering
        // Action changes what is sent.
        buffer.put((byte) action.ordinal());
        buffer.putLong(accessCode);
        // Each of these three values is narrowed to its low byte, e.g. a multiplier of 300 is sent
        // as 44.
        buffer.put((byte) frequencyMultiplier);
        buffer.put((byte) average);
        buffer.put((byte) crutchesNum);

        // This must run last: the absolute put leaves the position alone, and the CRC covers
        // offset 2 to the end of the backing array, so every field written above is included.
        buffer.put(1, Crc8.checksum(buffer.array(), 2, buffer.array().length));
    }

    public static ControlRequestV2 stop() {
        return new ControlRequestV2(Action.Stop, 0, 1, 1, 0);
    }

    public static ControlRequestV2 start(long accessCode, int frequencyMultiplier, int average, int crutchesNum) {
        return new ControlRequestV2(Action.Start, accessCode, frequencyMultiplier, average, crutchesNum);
    }

    @Override
    public String toString() {
        return "ControlRequestV2{" +
                "action=" + action +
                ", accessCode=" + accessCode +
                ", freqMulty=" + frequencyMultiplier +
                ", ave=" + average +
                ", crutchesNum=" + crutchesNum +
                ", data=" + StringFormats.toHex(buffer.array(), false, 0, 0x10) +
                "}";
    }

    @Override
    public boolean expectsReply() {
        return false;
    }

    public enum Action {
        Stop,
        Start,
        TestStart
    }
}
