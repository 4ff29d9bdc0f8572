/*
 * Shared base for the dongle protocol versions. It holds the connection, the callbacks and the
 * access mode read from UsbCrutches, with a ResearchController built from that mode, and
 * openSession routes into a full research loop or into runResearch depending on the mode.
 * Subclasses supply the protocol-specific parsing and research start. readReply is the common read
 * path: it parses a buffer, merges the reported mode bits into stateInfo, passes the reply and raw
 * buffer to the logger and the connection, and counts null parses. release() reports session
 * statistics, disconnects and clears the started flag.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.util.Log;

import app.research.device.ByteSink;
import app.research.device.PacketListener;
import app.research.device.Persistable;
import app.research.device.ResearchController;
import app.output.DeviceOutput;

import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.manager.UsbCrutches;
import ru.ixrevia.ecgdongle.model.reply.DongleDataReply;
import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.ecgdongle.model.settings.SettingsParser;
import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.ReplyMode;
import ru.ixrevia.transport.device.UsbDongle;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;

public abstract class UsbDongleBase implements UsbDongle {
    protected final Context context;
    protected final ByteSink callbacks;
    protected final PacketListener replyLogger;
    protected final EcgDongleUsbConnection dongle;
    protected final ResearchController stateMachine;
    protected ReplyMode accessMode;
    /**
     * Mode bits last reported by the dongle; flag 1 is what isInitialised() and the subclass
     * checks.
     */
    protected DongleMode stateInfo = new DongleMode();
    protected DeviceParams device;
    protected boolean started = false;
    /**
     * Incremented in readReply for each null parse; reaching maxErrors (5) makes readReply throw
     * WeirdReplyException.
     */
    protected int errorCount = 0;
    protected int maxErrors = 5;

    /**
     * Session identifier returned by getTimestamp; zero means not yet obtained, which makes
     * UsbDongleV2.checkAccessCode look one up.
     */
    protected long linkId;
    protected long lastAccessCode;
    /**
     * When set, an obtained linkId must equal lastAccessCode, or BadAccessCodeException is thrown.
     */
    protected boolean requireAccessCode = false;

    public UsbDongleBase(Context context, EcgDongleUsbConnection dongle, ByteSink callbacks, PacketListener replyLogger) {
        this.context = context;
        this.callbacks = callbacks;
        this.replyLogger = replyLogger;
        this.dongle = dongle;
        // The access mode is read once, at construction, and the controller's retry flag is fixed
        // from it.
        accessMode = UsbCrutches.getMode(context);
        stateMachine = new ResearchController(accessMode.allowsRetry(), dongle.getDongleDevice());
    }

    @Override
    public DeviceParams getParams() {
        return device;
    }

    @Override
    public boolean isInitialised() {
        return stateInfo != null && stateInfo.hasFlag1();
    }

    @Override
    public boolean isConnected() {
        return accessMode.allowsRetry();
    }

    /**
     * started becomes true only if the driver initialises without throwing.
     */
    @Override
    public void initialise() throws InitialiseUsbException {
        dongle.initialise();
        started = true;
    }

    @Override
    public long getTimestamp() {
        return linkId;
    }

    @Override
    public ResearchController getStateMachine() {
        return stateMachine;
    }

    @Override
    public IDevice getDevice() {
        return dongle.getDongleDevice();
    }

    @Override
    public boolean isAttached() {
        return dongle.isAttached();
    }

    @Override
    public boolean isActive() {
        return started;
    }

    /**
     * A mode that allows retry first brings the dongle to a known state with sendKeepAlive.
     * ReplyMode.No always runs the full research loop; any other mode lets runResearch reuse a
     * research that is already running.
     */
    @Override
    public DeviceOutput openSession(Persistable rawPersister) throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException, InterruptedException {
        Log.d("UsbDongle", "starting research, crutches = " + accessMode.name());

        if (accessMode.allowsRetry()) {
            sendKeepAlive();
        }
        if (accessMode == ReplyMode.No) {
            return researchLoop();
        } else {
            return runResearch();
        }
    }

    protected abstract DeviceOutput researchLoop()
            throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException;


    /**
     * Reuses the settings of the running research with the current filter settings, otherwise starts a new research.
     */
    protected abstract DeviceOutput runResearch()
            throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException;


    protected abstract DongleReply parseReply(ByteBuffer response)
            throws WeirdReplyException;


    /**
     * Resets the data streams by releasing and re-creating them, leaving the USB connection open.
     */
    @Override
    public void cancel() {
        dongle.releaseStreams();
        dongle.initialiseStreams();
    }

    /**
     * Statistics are read before disconnect so they still describe the session being closed.
     */
    @Override
    public void release() {
        UsbSessionStats stats = dongle.getSessionStats();
        UsbCrutches.onSessionStats(context, stats, this);
        dongle.disconnect();
        started = false;
    }

    protected DeviceOutput buildSession(DeviceStatus settings, DeviceParams params, DongleDataReply readout, FilterInfo filter) {
        return new DeviceOutput(new SettingsParser(settings, params), readout, filter);
    }

    /**
     * An empty read (position 0) returns null at once, with no parsing, logging or error counting.
     */
    public DongleReply readReply(boolean errorOnTimeout) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        ByteBuffer response = dongle.readBuffer(errorOnTimeout);
        if (response.position() == 0) {
            return null;
        }
        DongleReply reply = parseReply(response);
        if (reply != null && reply.getMode() != null) {
            // A missing or NONE state is replaced by a new object instead of being mutated, so the
            // shared NONE value is not changed here.
            if (stateInfo == null || stateInfo == DongleMode.NONE) {
                stateInfo = new DongleMode(reply.getMode().getBits());
            } else {
                stateInfo.setBits(reply.getMode().getBits());
            }
        }
        if (replyLogger != null) {
            replyLogger.onPacket(reply, response);
        }
        dongle.writeBuffer(response);
        // Null parses count toward maxErrors only while DongleReply.enabled is false. With
        // maxErrors at 5, the fifth null reply throws with the offending buffer attached.
        if (reply == null && !DongleReply.enabled) {
            errorCount++;
            if (errorCount >= maxErrors) {
                throw new WeirdReplyException("parser returned null reply - possible bad data, repeated: " + errorCount, response);
            }
        }
        return reply;
    }
}
