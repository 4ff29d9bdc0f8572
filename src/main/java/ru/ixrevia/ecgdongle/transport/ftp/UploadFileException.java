/*
 * Reports a failed file store: either the server's store result was false, with no cause, or an
 * I/O error is wrapped. Its label is always the same localized upload-error text.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.petnet.R;

public class UploadFileException extends FtpException implements LabelProvider {
    private final FtpConfig config;

    public UploadFileException(FtpConfig config) {
        this.config = config;
    }

    public UploadFileException(Throwable t, FtpConfig config) {
        super(t);
        this.config = config;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(R.string.ftpErrorUploadingFile);
    }
}
