/*
 * Request failure that carries an integer reason code. decodeReason turns the code into a readable
 * name: negative codes map to libusb error names and small positive ones to request-level
 * outcomes. isDeviceDisconnectedReason is true only when the reason equals the no-device code.
 * Constructors without a code leave the reason 0, which decodes as "unknown" and does not count as
 * a disconnect.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

import java.util.Locale;

import ru.ixrevia.transport.exception.RequestFailedException;

public class UsbRequestFailedException extends RequestFailedException {

    int reason;

    public int getReason() {
        return reason;
    }

    @Override
    public boolean isDeviceDisconnectedReason() {
        return reason == LIBUSB_ERROR_NO_DEVICE;
    }

    public UsbRequestFailedException() {
    }

    public UsbRequestFailedException(String message) {
        super(message);
    }

    public UsbRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbRequestFailedException(Throwable cause) {
        super(cause);
    }

    public UsbRequestFailedException(Throwable cause, boolean isDisconnect){
        // Always marks the failure as a disconnect by setting the no-device reason, so
        // isDeviceDisconnectedReason returns true.
        super(cause);
        this.reason = LIBUSB_ERROR_NO_DEVICE;
    }

    public UsbRequestFailedException(int reason) {
        // For example, reason -7 gives "UsbRequestFailedException: -7 (LIBUSB_ERROR_TIMEOUT)";
        // Locale.US keeps the number format fixed.
        super(String.format(Locale.US, "%s: %d (%s)",
                UsbRequestFailedException.class.getSimpleName(), reason, decodeReason(reason)));
        this.reason = reason;
    }



    public UsbRequestFailedException(int state, String message){
        super(state, message);
        // The state code doubles as the reason, so a state of -4 is also treated as a disconnect.
        reason = state;
    }


    public static String decodeReason(int reason) {
        switch (reason) {
            case 1: return "_exitRequested";
            case -1: return "LIBUSB_ERROR_IO";
            case -2: return "LIBUSB_ERROR_INVALID_PARAM";
            case -3: return "LIBUSB_ERROR_ACCESS";
            case -4: return "LIBUSB_ERROR_NO_DEVICE";
            case -5: return "LIBUSB_ERROR_NOT_FOUND";
            case -6: return "LIBUSB_ERROR_BUSY";
            case -7: return "LIBUSB_ERROR_TIMEOUT";
            case -8: return "LIBUSB_ERROR_OVERFLOW";
            case -9: return "LIBUSB_ERROR_PIPE";
            case -10: return "LIBUSB_ERROR_INTERRUPTED";
            case -11: return "LIBUSB_ERROR_NO_MEM";
            case -12: return "LIBUSB_ERROR_NOT_SUPPORTED";
            case -99: return "LIBUSB_ERROR_OTHER";
            case 2: return "UNEXPECTED_REPLY_ERROR";
            case 3: return "GOT_TOO_LITTRE_BYTES";
        }
        // Codes not listed above, including 0, decode as "unknown".
        return "unknown";
    }

    final static  int LIBUSB_ERROR_NO_DEVICE = -4;        // No such device (it may have been disconnected)
}
