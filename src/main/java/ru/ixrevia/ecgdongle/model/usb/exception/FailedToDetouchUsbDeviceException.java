/*
 * Native open failure whose state-only constructor builds its message from the class name and the
 * code, for example "FailedToDetouchUsbDeviceException -3".
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

public class FailedToDetouchUsbDeviceException extends OpenUsbDeviceNativeException {

    public FailedToDetouchUsbDeviceException(int state) {
        super(FailedToDetouchUsbDeviceException.class.getSimpleName()+' '+state);
    }

    public FailedToDetouchUsbDeviceException(int state,String message){super(state, message);}
}
