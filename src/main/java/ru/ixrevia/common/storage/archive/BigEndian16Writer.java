/*
 * Encodes the low 16 bits of each value as two bytes, high byte first, which is the layout
 * BigEndian16Reader decodes; no end marker is added.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.OutputStream;

public class BigEndian16Writer extends SampleWriter {
    private final byte[] buffer = new byte[2];

    public BigEndian16Writer(OutputStream out) {
        super(out);
    }

    @Override
    protected void writeValue(int value) throws IOException {
        // Bits above 16 are dropped, so 0x12345 writes the bytes 0x23, 0x45.
        buffer[0] = (byte) ((value & 0x0000FF00) >> 8);
        buffer[1] = (byte) (value & 0x000000FF);
        out.write(buffer);
    }

    @Override
    public void flush() {

    }
}
