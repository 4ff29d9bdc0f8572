/*
 * Decodes a stream of signed 16-bit samples stored high byte first, two bytes per sample, and
 * reports the end of the stream through the inherited eof flag with a return of -1.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.InputStream;

public class BigEndian16Reader extends SampleReader {
    byte[] buffer = new byte[2];
    long bytesRead;

    public BigEndian16Reader(InputStream in) {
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

        int value = ((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0x00FF);
        // Bytes 0xFF,0xFE give 0xFFFE, and the short cast sign-extends it to -2.
        return (short) value;
    }
}
