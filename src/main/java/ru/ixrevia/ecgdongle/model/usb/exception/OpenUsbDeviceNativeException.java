/*
 * Base for native device-open failures; the state-only constructor turns the code into a message
 * prefixed with this class's name.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

public class OpenUsbDeviceNativeException extends InitialiseUsbException {

    public OpenUsbDeviceNativeException(int state) {
        super(OpenUsbDeviceNativeException.class.getSimpleName()+' '+state);
    }

    public OpenUsbDeviceNativeException(String message) {
        super(message);   // Сообщение об исключение
    }

    public OpenUsbDeviceNativeException(int state, String message){super(state, message);}
}
