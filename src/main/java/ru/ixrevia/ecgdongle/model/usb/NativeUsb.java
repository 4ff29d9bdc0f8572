/*
 * Drives a dongle through a native library that is loaded when the class initialises. initialise
 * opens the Android connection, passes its file descriptor to native connect, and keeps the
 * returned handle, which every later native call takes. Request, reply, sample and statistics
 * calls must run on the thread that called initialise and while the handle is nonzero, and
 * checkThread enforces this. A failure that the exception marks as a device disconnect sets
 * disconnectedFlag, which isAttached reports. createFilter sizes the sample array and configures
 * the native parser before setListener fills that array for the listener. disconnect closes the
 * native handle, zeroes it, and then closes the base connection.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.util.Log;

import app.channel.ChannelState;
import app.driver.BufferSource;
import app.driver.SampleListener;
import app.util.ErrorReporter;
import app.util.SizedObjectPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;
import ru.ixrevia.ecgdongle.model.settings.SettingsV1;
import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class NativeUsb extends EcgDongleUsbConnection {

    /**
     * Volatile because initialiseStreams, releaseStreams and disconnect may read it from other
     * threads.
     */
    private volatile long handle;
    /**
     * A single 64-byte buffer reused by every readBuffer call; its position is set to the length
     * read, so callers get the same object each time.
     */
    private ByteBuffer replyBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Counts send attempts, failed ones included, because it is incremented in a finally block;
     * the count is passed into the timeout exception.
     */
    private int requestCount = 0;
    /**
     * Allocated by createFilter; readDataReply writes into it, and the same array is passed to the
     * listener on every call.
     */
    private int[] sessionFilters;
    /**
     * Set by initialise; checkThread, writeBuffer and disconnect compare the calling thread
     * against it.
     */
    private volatile Thread ownerThread;
    /**
     * Nothing in this class clears it, so once it is set isAttached stays false for the life of
     * the object.
     */
    private volatile boolean disconnectedFlag;

    public NativeUsb(Context context, DongleUsbDevice device, UsbReaderSettings settings) {
        super(context, device, settings);
    }

    @SneakyThrows
    private void checkThread() throws UsbRequestFailedException {
        // The thread check runs before the handle check, so a call from the wrong thread fails
        // with an unchecked exception even after a disconnect.
        if (ownerThread != Thread.currentThread()) throw new RuntimeException("bad thread");
        // A zero handle means connect has not yet stored a handle, or disconnect has cleared it;
        // either way the call fails as a request failure.
        if (handle == 0) {
            throw new UsbRequestFailedException(new RuntimeException("already disconnected"), true);
        }
    }

    /**
     * connect runs first so that connection is open before its descriptor is taken.
     */
    private int getFileDescriptor() throws InitialiseUsbException {
        connect();
        return connection.getFileDescriptor();
    }

    private FilterInfo applyFilter(DeviceStatus firstStatus, FilterSettings filterSettings) {
        // Passes the status frequency, together with the mains frequency, bits and sample-rate
        // value from the settings, to native code, and casts the returned object to FilterInfo.
        FilterInfo filterInfo = (FilterInfo) setFiltersEnabled(handle, filterSettings.enabled, firstStatus.getFrequency(), filterSettings.getMainsHz(),
                filterSettings.bits,
                filterSettings.sampleRate.value, false);
        filterInfo.setFilterSettings(filterSettings);
        return filterInfo;
    }

    @SneakyThrows
    @Override
    public FilterInfo createFilter(SizedObjectPool pool, DeviceStatus firstStatus, FilterSettings filterSettings) {
        checkThread();
        int samples = firstStatus.getBufferSize();
        pool.withSize(firstStatus.getVersion(), firstStatus.getSize(), samples);

        int channels = firstStatus.getSize();
        // Worked example: a status reporting 8 channels and a buffer size of 100 samples gives 4 +
        // 8 * 100 = 804 ints; the pool is sized with the same version, channel count and sample
        // count.
        int filteredIntArray = 4 + (channels * samples);

        this.sessionFilters = new int[filteredIntArray];
        // The native parser gets the same version, channel and sample counts before any
        // setListener call reads data into the array.
        configureDataReplyParser(handle, firstStatus.getVersion(), channels, samples, firstStatus.getMode());
        // A ready status returns the native filter result. Otherwise, a copy of the settings built
        // with false is applied, and a UsbFilterInfo made from the status, cast to SettingsV1, is
        // returned instead.
        if (firstStatus.isReady()) {
            return applyFilter(firstStatus, filterSettings);
        } else {
            filterSettings = new FilterSettings(filterSettings, false);
            applyFilter(firstStatus, filterSettings);

            return new UsbFilterInfo((SettingsV1) firstStatus, filterSettings);
        }
    }

    @Override
    public void initialise() throws InitialiseUsbException {
        // An unlocked dongle is only reported; the connection still goes ahead.
        if (!getDongleDevice().isBusy()) {
            ErrorReporter.reportError(new RuntimeException("dongle is not locked before connecting"));
        }
        // The owner thread is recorded before connecting. Arguments are evaluated left to right,
        // so getFileDescriptor (and connect) runs before the interface and endpoint fields are
        // read.
        ownerThread = Thread.currentThread();
        handle = connect(getFileDescriptor(),
                usbDevice.getDeviceName(),
                usbInterface.getId(),
                inEndpoint.getAddress(), outEndpoint.getAddress());
    }

    @Override
    public void sendRequest(BufferSource bufferSource) throws UsbRequestFailedException, UsbRequestTimeoutException {
        checkThread();
        try {
            // Sends the whole backing array, whatever the buffer's position or limit.
            sendMessage(handle, bufferSource.getBuffer().array());
        } catch (UsbRequestFailedException e) {
            // These two reason codes are treated as a timeout: the connection is marked detached,
            // and a UsbRequestTimeoutException carrying the request count replaces the original
            // exception.
            if (e.getReason() == -7 || e.getReason() == -101) {
                disconnectedFlag = true;
                throw new UsbRequestTimeoutException(requestCount);
            }
            if (e.isDeviceDisconnectedReason()) {
                disconnectedFlag = true;
            }
            throw e;  // rethrow it
        } finally {
            requestCount++;
        }
    }

    @Override
    public void writeBuffer(ByteBuffer packet) {
        // Only checks the calling thread; this method does not send the packet anywhere.
        if (ownerThread != Thread.currentThread()) throw new RuntimeException("bad thread");
    }

    @Override
    public ByteBuffer readBuffer(boolean force) throws UsbRequestFailedException {
        checkThread();
        try {
            // The force flag is passed straight to native code, and the returned length becomes
            // the buffer position.
            int len = readMessage(handle, replyBuffer.array(), force);
            ((Buffer) replyBuffer).position(len);
        } catch (UsbRequestFailedException e) {
            if (e.isDeviceDisconnectedReason()) {
                disconnectedFlag = true;
            }
            throw e;
        }
        return replyBuffer;
    }

    @SneakyThrows
    @Override
    public void setListener(SampleListener sampleListener) {
        checkThread();
        try {
            // Each call reads one data reply into sessionFilters, then hands that same array to
            // sampleListener.
            readDataReply(handle, sessionFilters);
        } catch (UsbRequestFailedException e) {
            if (e.isDeviceDisconnectedReason()) {
                disconnectedFlag = true;
            }
            throw e;
        }
        sampleListener.onSamples(sessionFilters);
    }

    @Override
    public FilterInfo createFilterFor(ChannelState state, FilterSettings filterSettings) {
        DeviceStatus status = state.getUnit();
        if (status.isReady()) {
            return applyFilter(status, filterSettings);
        } else {
            return null;
        }
    }

    @Override
    public UsbSessionStats getSessionStats() {
        // Returns empty statistics before initialise has run, and also when the handle is zero; a
        // call from a thread other than the owner still throws from checkThread.
        if (ownerThread == null) return new UsbSessionStats();

        try {
            checkThread();
        } catch (UsbRequestFailedException e) {
            return new UsbSessionStats();
        }
        int[] stats = new int[4];
        // Native code fills the four ints that UsbSessionStats is built from.
        getSessionReplyStats(handle, stats);
        return new UsbSessionStats(stats);
    }

    @Override
    public synchronized void initialiseStreams() {
        // Unlike the request calls, this skips checkThread, so other threads may call it; it
        // shares the object lock with disconnect, so the handle cannot be zeroed between the check
        // and the native call.
        if (handle != 0) interruptReadWait(handle);
    }

    @Override
    public synchronized void releaseStreams() {
        // Guarded the same way as initialiseStreams: it is synchronized with disconnect and
        // skipped when the handle is zero.
        if (handle != 0) terminateSendingRequest(handle);
    }


    @Override
    public boolean isAttached() {
        return !disconnectedFlag;
    }

    @Override
    public synchronized void disconnect() {
        // The flag is set first, so isAttached turns false even if the thread check below throws.
        disconnectedFlag = true;

        if (ownerThread != null && ownerThread != Thread.currentThread()) {
            throw new RuntimeException("bad thread");
        }
        // A repeated disconnect only logs; super.disconnect still closes a connection that a
        // failed native connect left open.
        if (handle == 0) {
            Exception e = new AlreadyDisconnectedException();
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            super.disconnect();
            return;
        }
        // The native handle is closed and zeroed before the base disconnect, so any later
        // checkThread call fails as already disconnected.
        disconnect(handle);
        handle = 0;
        super.disconnect();
    }

    private native long connect(int fileDescriptor, String usbfsPath, int configurationIndex,
                                int endpointIn, int endpointOut);

    private native void disconnect(long handle);

    private native void sendMessage(long handle, byte[] bytes) throws UsbRequestFailedException;

    private native int readMessage(long handle, byte[] bytes, boolean force) throws UsbRequestFailedException;

    private native void readDataReply(long handle, int[] sessionFilters) throws UsbRequestFailedException;

    private native void getSessionReplyStats(long handle, int[] stats);

    private native Object setFiltersEnabled(long handle, boolean enabled, int sampleFrequency, int mainsHz, int bits, int sampleRate, boolean b);

    private native boolean terminateSendingRequest(long handle);

    private native void interruptReadWait(long handle);

    private native void configureDataReplyParser(long handle, int protocolVersion, int channelCount, int sampleCount, int modeCount);

    static {
        // Runs once at class initialisation; every native method declared above depends on this
        // library.
        System.loadLibrary("native-lib");
    }

}
