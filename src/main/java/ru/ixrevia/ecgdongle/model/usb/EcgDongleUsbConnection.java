/*
 * Wraps one USB dongle behind the driver interface. The constructor captures the system UsbManager
 * and the device, connect() picks an interface with an input and an output endpoint and then opens
 * the device, and disconnect() releases the interface and closes the connection. Interface choice
 * first tries the configured interface id and endpoint addresses from the settings, then falls
 * back to the first interface with endpoints picked by direction. The connection, interface and
 * endpoint fields are shared with subclasses, which implement the stream handling, the attachment
 * check and the session statistics on top of them.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.driver.DongleDriver;

import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;

public abstract class EcgDongleUsbConnection implements DongleDriver {
    private final DongleUsbDevice dongleDevice;
    protected final UsbDevice usbDevice;
    protected final UsbManager usbManager;
    final UsbReaderSettings settings;
    /**
     * Null until connect() succeeds and again after disconnect(); isConnected() depends on it
     * being non-null.
     */
    protected UsbDeviceConnection connection;
    protected UsbInterface usbInterface;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;

    public EcgDongleUsbConnection(Context context, DongleUsbDevice dongleDevice, UsbReaderSettings settings) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDevice = dongleDevice.getUsbDevice();
        this.dongleDevice = dongleDevice;
        this.settings = settings;
    }

    /**
     * Looks for the interface whose id equals settings.mode, then takes the endpoint whose address
     * equals settings.endpoint as input and the one whose address equals settings.interfaceNumber
     * as output. It throws if the interface or either endpoint is not found; fields assigned
     * before the throw stay set.
     */
    private void selectInterfaceById() throws InitialiseUsbException {
        for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
            if (usbDevice.getInterface(i).getId() == settings.mode) {
                usbInterface = usbDevice.getInterface(i);
                break;
            }
        }
        if (usbInterface == null)
            throw new InitialiseUsbException("Error selecting interface by id");
        int endpointCount = usbInterface.getEndpointCount();
        for (int i = 0; i < endpointCount; ++i) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getAddress() == settings.endpoint)
                inEndpoint = endpoint;
            else if (endpoint.getAddress() == settings.interfaceNumber)
                outEndpoint = endpoint;
        }
        if (inEndpoint == null || outEndpoint == null)
            throw new InitialiseUsbException("Error selecting endpoints by addresses");
    }

    /**
     * The fallback takes interface 0 and assigns endpoints by direction; if several endpoints
     * share a direction, the last one scanned wins.
     */
    private void selectFirstInterface() throws InitialiseUsbException {
        if (usbDevice.getInterfaceCount() == 0)
            throw new InitialiseUsbException("device has no interfaces");
        usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null)
            throw new InitialiseUsbException("Error getting device interfaces");
        int endpointCount = usbInterface.getEndpointCount();
        for (int i = 0; i < endpointCount; ++i) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                inEndpoint = endpoint;
            else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                outEndpoint = endpoint;
        }
        if (inEndpoint == null || outEndpoint == null)
            throw new InitialiseUsbException("Error selecting endpoints by directions");
    }

    public DongleUsbDevice getDongleDevice() {
        return dongleDevice;
    }

    /**
     * Requires both an open connection and the attachment reported by the subclass.
     */
    public boolean isConnected() {
        return connection != null && isAttached();
    }

    public void connect() throws InitialiseUsbException {
        if (usbDevice == null)
            throw new InitialiseUsbException("Device not connected while initialising");
        // A failure of the id-based selection is swallowed so the first-interface fallback runs;
        // only the fallback's exception reaches the caller.
        try {
            selectInterfaceById();
        } catch (InitialiseUsbException e) {
            selectFirstInterface();
        }
        // The IllegalArgumentException from openDevice is rewrapped, so callers of connect()
        // handle a single exception type.
        try {
            connection = usbManager.openDevice(usbDevice);
        } catch (IllegalArgumentException e) {
            throw new InitialiseUsbException("Error opening device: device does not exist or is restricted", e);
        }
        // openDevice returns null when the device cannot be opened, so a null result must be
        // checked separately from the exception.
        if (connection == null)
            throw new InitialiseUsbException("Opened connection was null");
    }

    public abstract UsbSessionStats getSessionStats();

    /**
     * When no connection is open this does nothing, so repeated calls have no effect after the
     * first. The interface is released before close, and both fields are cleared so a later
     * connect() starts from scratch.
     */
    public void disconnect() {
        if (connection != null) {
            Log.d("EcgDongleConnectionBase", "releasing connection");
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
        }
    }

    public abstract void initialiseStreams();
    public abstract void releaseStreams();
    public abstract boolean isAttached();
}
