/*
 * Raised when changing the FTP working folder fails, built either from the server's reply text or
 * from a wrapped I/O error. Its label is always the same localized text; the stored config does
 * not affect it.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.petnet.R;

public class ChangeDirectoryException extends FtpException implements LabelProvider {
    private final FtpConfig config;

    public ChangeDirectoryException(String m, FtpConfig config) {
        super(m);
        this.config = config;
    }

    public ChangeDirectoryException(Throwable t, FtpConfig config) {
        super(t);
        this.config = config;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(R.string.ftpChangeDirectoryException);
    }
}
