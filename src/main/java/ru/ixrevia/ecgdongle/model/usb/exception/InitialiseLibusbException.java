/*
 * Native open failure raised around library initialisation; the state-only constructor formats the
 * message as the class name followed by the code.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

public class InitialiseLibusbException extends OpenUsbDeviceNativeException {

    public InitialiseLibusbException(int state) {
        super(InitialiseLibusbException.class.getSimpleName()+' '+state);
    }

    public InitialiseLibusbException(String message) {
        super(message);
    }

    public InitialiseLibusbException(int state, String message){super(state, message);}
}
