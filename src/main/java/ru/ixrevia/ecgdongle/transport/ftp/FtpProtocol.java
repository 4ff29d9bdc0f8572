/*
 * Lists the upload protocols with each one's default port, URL scheme and display label. Both TLS
 * variants use the ftps scheme but differ in default port: 21 for explicit and 990 for implicit.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import ru.ixrevia.ecgdongle.view.widget.Labeled;

public enum FtpProtocol implements Labeled {
    /**
     * FtpConfig puts these ordinals into Parcels and these names into preferences, so reordering
     * or renaming constants changes how saved or parcelled configs read back.
     */
    FTP, SFTP, FTP_TLS_EXPLICIT, TFP_TLS_IMPLICIT;

    public int getDefaultPort() {
        switch (this) {
            case FTP:
            case FTP_TLS_EXPLICIT:
                return 21;
            case TFP_TLS_IMPLICIT:
                return 990;
            case SFTP:
                return 22;
            default:
                throw new RuntimeException("not implemented for: " + name());
        }
    }

    public String getScheme() {
        switch (this) {
            case FTP:
                return "ftp";
            case FTP_TLS_EXPLICIT:
            case TFP_TLS_IMPLICIT:
                return "ftps";
            case SFTP:
                return "sftp";
            default:
                throw new RuntimeException("not implemented for: " + name());
        }
    }

    @Override
    public String label() {
        switch (this) {
            case FTP:
            case SFTP:
                return name();
            case FTP_TLS_EXPLICIT:
                return "FTP/TLS explicit";
            case TFP_TLS_IMPLICIT:
                return "FTP/TLS implicit";
        }
        // No current constant reaches this line; unlike the other methods, label falls back to an
        // empty string instead of throwing.
        return "";
    }
}
