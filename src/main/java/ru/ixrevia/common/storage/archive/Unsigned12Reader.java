package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.InputStream;

public class Unsigned12Reader extends SampleReader {
    final int bias;
    byte[] buffer = new byte[3];
    int phase = 0;

    public Unsigned12Reader(int channel, InputStream in, int bias) {
        super(in);
        this.bias = bias;
    }

    // Two unsigned 12-bit samples are packed into three bytes
    @Override
    public int readSample() throws IOException {
        int value = 0;
        if (phase == 0) {
            // Short reads are retried; reaching end of stream before three bytes ends the stream.
            int n = 0;
            while (n < 3) {
                int r = input.read(buffer, n, 3 - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            if (n != 3) {
                eof = true;
                return -1;
            }
            // buffer[0] supplies the low eight bits and the low nibble of buffer[1] supplies bits
            // 8 to 11, giving a range of 0 to 4095.
            value = buffer[0] & 0xFF;
            value = value | ((buffer[1] & 0x0F) << 8);
            phase = 1;
        } else {
            // The high nibble of buffer[1] becomes bits 8 to 11. For example, 0xF0 and 0xFF give
            // 4095.
            value = buffer[1] & 0xF0;
            value = value << 4;
            value = value | (buffer[2] & 0xFF);
            phase = 0;
        }
        return value - bias;
    }
}
