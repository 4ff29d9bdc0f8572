/*
 * Decodes signed 16-bit samples stored low byte first. A 0x8000 sample with at most two bytes
 * still available is taken as the end marker that LittleEndian16Writer.flush appends.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.InputStream;

public class LittleEndian16Reader extends SampleReader {
    byte[] buffer = new byte[2];
    long bytesRead;

    public LittleEndian16Reader(InputStream in) {
        super(in);
    }

    @Override
    public int readSample() throws IOException {
        for (int count = 0; count < 2; count += input.read(buffer, count, buffer.length - count)) {
            if (count < 0) {
                eof = true;
                return -1;
            }
        }
        bytesRead += 2;
        // Bytes 0x34,0x12 give 0x1234, and bytes 0x00,0x80 give -32768 after the short cast.
        int valueShort = ((buffer[1] << 8) & 0xFF00) | (buffer[0] & 0x00FF);
        short value = (short) valueShort;
        // 0x8000 near the end of the stream is the end marker written by LittleEndian16Writer
        if (value == (short) 0x8000 && input.available() <= 2) {
            eof = true;
            return -1;
        }
        return value;
    }
}
