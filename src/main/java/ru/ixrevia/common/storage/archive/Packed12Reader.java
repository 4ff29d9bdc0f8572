/*
 * Decodes two signed 12-bit samples from each three-byte group. Phase 0 reads the next three bytes
 * and returns the first sample; phase 1 returns the second sample from the same buffer without
 * reading.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.InputStream;

public class Packed12Reader extends SampleReader {
    byte[] buffer = new byte[3];
    int phase = 0;

    public Packed12Reader(int channel, InputStream in){
        super(in);
    }

    // Two signed 12-bit samples are packed into three bytes
    @Override
    public int readSample() throws IOException {
        int count, value = 0;
        if (phase == 0) {
            for (count = 0; count < 3; ) {
                int next = input.read(buffer, count, 3 - count);
                // A read that returns 0 is also treated as end of stream.
                if (next == -1 || next == 0) {
                    eof = true;
                    return -1;
                }
                count += next;

            }
            value = buffer[1];
            value = value & 0x0F;
            // The byte cast moves the high nibble into the sign bit, so the next shift
            // sign-extends it: buffer[1]=0x0F and buffer[0]=0xFF give -16, then -256, then -1.
            value = (byte) (value << 4);
            value = value << 4;
            value = value | (buffer[0] & 0xFF);
            phase = 1;
        } else {
            value = buffer[1];
            value = value & 0xF0;
            // The second sample's high nibble is sign-extended the same way: buffer[1]=0xF0 and
            // buffer[2]=0xFF give -16, then -256, then -1.
            value = (byte) value << 4;
            value = value | (buffer[2] & 0xFF);
            phase = 0;
        }

        return value;
    }
}
