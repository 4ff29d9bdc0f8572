/*
 * Wraps an integer code with a bit set in state and a separate mode value; equality and hashing
 * use only code, so two instances with the same code are equal whatever their state or mode.
 * Within this class bits are only ever ORed into state, through setBit8, setBit64 and addBits, and
 * tested singly or as a group.
 */
package app.flags;

public class Flags {

    public final int code;
    protected int state;
    protected int mode = 0;

    public Flags(int code) {
        this.code = code;
    }

    public boolean isBit8() {
        return ((state & 8) == 8);
    }

    /**
     * True only when every bit of the argument is set in state; an argument of 0 always returns
     * true, since 0 & state is 0.
     */
    public boolean hasBits(int instruction) {
        return (state & instruction) == instruction;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Flags)) return false;
        Flags flags = (Flags) object;
        return code == flags.code;
    }

    public int getMode() {
        return mode;
    }

    public boolean isBit64() {
        return ((state & 0x40) == 0x40);
    }

    public boolean isBit16() {
        return ((state & 0x10) == 0x10);
    }

    @Override
    public int hashCode() {
        return code;
    }

    public boolean isBit4() {
        return ((state & 0x4) == 0x4);
    }

    /**
     * Compares the whole mode with 0x80 rather than testing a bit, so a mode of 0x81 returns
     * false.
     */
    public boolean isModeOn() {
        return mode == 0x80;
    }

    public boolean isBit32() {
        return ((state & 0x20) == 0x20);
    }

    public void setBit8() {
        state |= 8;
    }

    public Flags setBit64() {
        state |= 0x40;
        return this;
    }

    /**
     * ORs the argument into state and returns this for chaining; state 8 with addBits(0x50)
     * becomes 0x58.
     */
    public Flags addBits(int xorBit8) {
        state |= xorBit8;
        return this;
    }

    public Flags withMode(int i) {
        mode = i;
        return this;
    }
}
