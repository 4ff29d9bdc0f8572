/*
 * Base for decoders that pull one sample at a time from a stream; read fills an array until a
 * subclass sets eof, so eof on the third of four samples returns 2.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.InputStream;

public abstract class SampleReader {
    final protected InputStream input;
    protected boolean eof;

    public SampleReader(InputStream input) {
        this.input = input;
    }

    public int read(int[] data) throws IOException {
        if (eof) return -1;
        for (int i = 0; i < data.length; i++) {
            data[i] = readSample();
            if (eof) return i;
        }
        return data.length;
    }

    public abstract int readSample() throws IOException;
}
