package ru.ixrevia.ecgdongle.transport.ftp;

import java.io.IOException;

/**
 * Base of the FTP/SFTP upload failures; the transports rethrow it unwrapped as an IOException.
 */
public class FtpException extends IOException {

    public FtpException() {
        super();
    }

    public FtpException(String message) {
        super(message);
    }

    public FtpException(Throwable cause) {
        super(cause);
    }
}
