/*
 * Wraps one mode byte with bit tests and chainable setters for the bits 1, 2, 4, 8 and 16. The
 * setters change the object in place and return it. ofStreaming gives 0x09. ofFlags(true) sets 1,
 * then 8, 4 and 2 for 0x0F, and ofFlags(false) gives 0x09.
 */
package ru.ixrevia.ecgdongle.model.reply;

public class DongleMode {
    /**
     * Shared instance, so callers replace it rather than call setBits or the setters on it.
     */
    public static final DongleMode NONE = new DongleMode((byte) 0);
    boolean sentinel = false;
    byte bits;

    public DongleMode(byte bits) {
        this.bits = bits;
    }

    public DongleMode() {
        // Marks the object as a sentinel and leaves bits at zero.
        this.sentinel = true;
    }

    public static DongleMode ofStreaming() {
        return new DongleMode((byte) 0x9);
    }

    public static DongleMode ofFlags(boolean stream) {
        return new DongleMode((byte) 0)
                .setFlag1(true)
                .setFlag16(false)
                .setStreaming(stream)
                .setFlag8(true);
    }

    public boolean hasAnyFlag() {
        // Bit 1 is not checked, so 0x01 counts as having no flag.
        return hasFlag8() || hasFlag4() || hasFlag2();
    }

    public byte getBits() {
        return bits;
    }

    public boolean hasFlag8() {
        return (bits & 8) != 0;
    }

    public boolean hasFlag4() {
        return (bits & 4) != 0;
    }

    public boolean hasFlag2() {
        return (bits & 2) != 0;
    }

    public boolean hasFlag1() {
        return (bits & 1) != 0;
    }

    public void setBits(byte bits) {
        this.bits = bits;
    }

    public DongleMode setStreaming(boolean value) {
        // Bit 8 is set even when value is false, so setStreaming(false) on 0x0F gives 0x09.
        setFlag8(true).setFlag4(value).setFlag2(value);
        return this;
    }

    public DongleMode setFlag8(boolean value) {
        if (value) bits |= 8;
        else bits &= ~8;
        return this;
    }

    public DongleMode setFlag4(boolean value) {
        if (value) bits |= 4;
        else bits &= ~4;
        return this;
    }

    public DongleMode setFlag2(boolean value) {
        if (value) bits |= 2;
        else bits &= ~2;
        return this;
    }

    public DongleMode setFlag1(boolean value) {
        if (value) bits |= 1;
        else bits &= ~1;
        return this;
    }

    public DongleMode setFlag16(boolean value) {
        if (value) bits |= 0x10;
        else bits &= ~0x10;
        return this;
    }
}
