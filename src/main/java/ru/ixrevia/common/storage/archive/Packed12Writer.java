/*
 * Packs pairs of 12-bit values into three bytes in the layout Packed12Reader decodes. The group is
 * written only after its second value arrives.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.OutputStream;

public class Packed12Writer extends SampleWriter {
    byte[] buffer = new byte[3];
    int phase = 0;

    public Packed12Writer(OutputStream out) {
        super(out);
    }

    @Override
    protected void writeValue(int value) throws IOException {
        switch (phase++) {
            case 0:
                buffer[0] = (byte) (value & 0x000000FF);
                buffer[1] = (byte) ((value >> 8) & 0x0000000F);
                break;
            case 1:
                // For example, the values 0x123 and 0x456 give the bytes 0x23, 0x41, 0x56.
                buffer[1] |= (value >> 4) & 0x000000F0;
                buffer[2] = (byte) (value & 0x000000FF);
                out.write(buffer);
                phase = 0;
                break;
        }
    }

    @Override
    public void flush() throws IOException {
        // An unpaired last value is padded with a zero passed through write.
        if (phase != 0) write(0);
    }
}
