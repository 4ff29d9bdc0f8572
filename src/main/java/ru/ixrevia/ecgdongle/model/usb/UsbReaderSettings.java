/*
 * Plain holder for the mode, endpoint address and interface number that a USB connection is
 * configured with.
 */
package ru.ixrevia.ecgdongle.model.usb;

public class UsbReaderSettings {

    public int mode = 0;
    public int endpoint = 0x81;
    public int interfaceNumber = 1;

    public UsbReaderSettings(int mode, int endpoint, int interfaceNumber) {
        this.mode = mode;
        this.endpoint = endpoint;
        this.interfaceNumber = interfaceNumber;
    }
    
}
