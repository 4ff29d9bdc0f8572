/*
 * Connection lifecycle for one upload target: connect, upload files, then close, which declares no
 * checked exception.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface FtpTransport extends Closeable {
    void connect() throws IOException;

    void upload(File file, String remotePath) throws IOException;

    @Override
    void close();

    boolean isConnected();
}
