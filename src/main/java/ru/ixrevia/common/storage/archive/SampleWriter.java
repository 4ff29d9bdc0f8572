/*
 * Base for sample encoders: write adds each value to a running total and a sample count around the
 * subclass's writeValue, and flush must push buffered output to the stream.
 */
package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.OutputStream;

public abstract class SampleWriter {
    final protected OutputStream out;
    protected int sampleCount = 0;
    protected int total = 0;

    public SampleWriter(OutputStream output) {
        out = output;
    }

    public void write(int value) throws IOException {
        total += value;
        writeValue(value);
        sampleCount++;
    }

    public abstract void flush() throws IOException;

    protected abstract void writeValue(int value) throws IOException;

}
