/*
 * Encodes the low 16 bits of each value, low byte first; flush appends an end marker that
 * LittleEndian16Reader recognises.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.OutputStream;

public class LittleEndian16Writer extends SampleWriter {
    private final byte[] buffer = new byte[2];

    public LittleEndian16Writer(OutputStream out) {
        super(out);
    }

    @Override
    protected void writeValue(int value) throws IOException {
        buffer[0] = (byte) (value & 0x000000FF);
        buffer[1] = (byte) ((value & 0x0000FF00) >> 8);
        out.write(buffer);
    }

    @Override
    public void flush() throws IOException {
        // The marker is the value 0x8000 followed by a zero sample; each call appends it again, so
        // a second flush adds a second marker.
        writeValue(0x8000);
        writeValue(0);

    }
}
