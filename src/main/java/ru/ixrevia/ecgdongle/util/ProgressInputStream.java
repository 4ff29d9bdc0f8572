/*
 * Wraps a stream and, after every read call, reports the running count of bytes read against a
 * total given by the caller. Closing it closes the source.
 */
package ru.ixrevia.ecgdongle.util;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private final InputStream source;
    private final ProgressListener listener;
    private long total;
    private long bytesRead;

    public ProgressInputStream(InputStream source, ProgressListener listener, long total) {
        this.source = source;
        this.listener = listener;
        this.total = total;
    }

    @Override public void close() throws IOException {
        source.close();
    }

    @Override public int read() throws IOException {
        int b = source.read();
        // End of stream (-1) adds nothing, but it still triggers a report with the same count.
        if (b != -1)
            ++bytesRead;
        listener.onProgress(bytesRead, total);
        return b;
    }

    @Override public int read(byte[] buf, int byteOffset, int byteCount)
            throws IOException {
        int read = source.read(buf, byteOffset, byteCount);
        // A result of 0 or -1 leaves the count unchanged; total is never checked, so current can
        // exceed it.
        if (read > 0)
            bytesRead += read;
        listener.onProgress(bytesRead, total);
        return read;
    }
}
