package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import javax.net.ssl.SSLHandshakeException;

import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.petnet.R;

public class FtpConnectException extends FtpException implements LabelProvider {
    private final FtpConfig config;

    public FtpConnectException(Throwable cause, FtpConfig config) {
        super(cause);
        this.config = config;
    }

    @Override
    public String getLabel(Context context) {
        // A TLS handshake failure shows its own message. Any other cause names scheme, host and
        // port.
        String msg;
        if (getCause() instanceof SSLHandshakeException) {
            msg = getCause().getMessage();
        } else {
            msg = context.getResources().getString(R.string.ftpConnectException, config.getHostPort());
        }
        return msg;
    }
}
