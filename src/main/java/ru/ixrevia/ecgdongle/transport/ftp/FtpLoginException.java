package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.petnet.R;

/**
 * Raised when the login step returns false or throws. The label names scheme, host and port.
 */
public class FtpLoginException extends FtpException implements LabelProvider {
    private final FtpConfig config;

    public FtpLoginException(FtpConfig config) {
        this.config = config;
    }

    public FtpLoginException(Throwable cause, FtpConfig config) {
        super(cause);
        this.config = config;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(R.string.ftpErrorLoginException, config.getHostPort());
    }
}
