/*
 * Implements the second dongle protocol. Requests go out through the connection, and when they
 * expect a reply they are answered by readReply, where parseReply uses the first two bytes to
 * build settings, data, identity or access-code replies. Starting a research runs checkAccessCode
 * to settle linkId, sends a start command and then consumes replies until the first data packet,
 * building the lead settings and filter from the identity and settings replies that come before
 * it. Data packets come from a pool shared by parsing and session building. The settings of the
 * last started research are kept so runResearch can reuse them while the dongle's mode keeps flag
 * 1.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.util.Log;

import app.channel.ChannelState;
import app.research.device.ByteSink;
import app.research.device.ControllerEvent;
import app.research.device.PacketListener;
import app.output.DeviceOutput;

import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.manager.UsbCrutches;
import ru.ixrevia.ecgdongle.model.reply.DataReplyPool;
import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.ecgdongle.model.protocol.v2.AccessCodeReply;
import ru.ixrevia.ecgdongle.model.protocol.v2.ControlRequestV2;
import ru.ixrevia.ecgdongle.model.protocol.v2.EcgDataPacket;
import ru.ixrevia.ecgdongle.model.protocol.v2.GetAccessCodeRequest;
import ru.ixrevia.ecgdongle.model.protocol.v2.ReadIdentityReply;
import ru.ixrevia.ecgdongle.model.protocol.v2.ReadIdentityRequest;
import ru.ixrevia.ecgdongle.model.protocol.v2.ReadSettingsReply;
import ru.ixrevia.ecgdongle.model.protocol.v2.ReadSettingsRequest;
import ru.ixrevia.ecgdongle.model.settings.SettingsV2;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class UsbDongleV2 extends UsbDongleBase {
    /**
     * Data packets come from this pool both when parsing (obtainFilled) and when a session is
     * built (obtainEmpty).
     */
    private final DataReplyPool parser = new DataReplyPool().configure(2, 100);
    /**
     * Settings of the research last started by researchLoop; runResearch reuses them instead of
     * sending a new start.
     */
    private SettingsV2 pendingReadout;
    private int samplesPerPacket = 100;

    public UsbDongleV2(Context context, EcgDongleUsbConnection dongle, ByteSink callbacks, PacketListener replyLogger) {
        super(context, dongle, callbacks, replyLogger);
    }

    /**
     * The raw request buffer is also handed to callbacks. Only requests whose expectsReply is true
     * wait for an answer, and that read throws on timeout.
     */
    private DongleReply sendRequest(DongleRequest request) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        dongle.sendRequest(request);
        if (callbacks != null)
            callbacks.onBuffer(request.getBuffer());
        return request.expectsReply() ? readReply(true) : null;
    }

    @Override
    public EcgDataPacket getDongleSession() {
        // The empty packet becomes the connection's listener, and stateInfo is replaced whenever
        // its bits differ from the packet's mode.
        EcgDataPacket readout = (EcgDataPacket) parser.obtainEmpty();
        dongle.setListener(readout);
        if (stateInfo == null || stateInfo.getBits() != readout.getMode().getBits()) {
            stateInfo = new DongleMode(readout.getMode().getBits());
        }
        return readout;
    }

    /**
     * Sends stop only when connected with flag 1 set, and returns right after it unless the mode
     * allows retry. Otherwise it keeps reading until the reported mode loses flag 1 or a silent
     * read or read failure ends the loop. Once tries exceeds 3, that is from the fourth reply on,
     * stop is resent on every pass while flag 1 persists.
     */
    @Override
    public void sendDisconnect(boolean stopResearch) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        try {
            if (dongle.isConnected() && stateInfo != null && stateInfo.hasFlag1()) {
                sendRequest(ControlRequestV2.stop());
                if (!accessMode.allowsRetry()) return;

                DongleMode mode;
                DongleReply reply;
                int tries = 0;

                while ((mode = stateInfo) != null && mode.hasFlag1()) {
                    try {
                        if ((reply = readReply(false)) == null)
                            break; // timeout on silence
                        // stateInfo takes the reply's mode as is; a null mode ends the loop
                        // through the while condition.
                        mode = stateInfo = reply.getMode();
                    } catch (UsbRequestTimeoutException | UsbRequestFailedException e) {
                        break;
                    }
                    if (++tries > 3 && mode != null && mode.hasFlag1())
                        sendRequest(ControlRequestV2.stop());
                }
            }
        } finally {
            // This sits in finally so the controller is told about the stop even when a request
            // throws.
            if (stopResearch)
                stateMachine.onDongleStopped();
        }
    }

    @Override
    public FilterInfo scan(ChannelState channelState, FilterSettings filters) {
        return dongle.createFilterFor(channelState, filters);
    }

    @Override
    public void sendKeepAlive() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // Blocks until any reply to ReadSettingsRequest(0) arrives. If it is another reply type,
        // the dongle is stopped without notifying the state machine, and the request is repeated
        // until a ReadSettingsReply comes back.
        Log.d("usb_dongle_v2", "ensureResearchStopped");
        // Repeat the request until the dongle answers
        DongleReply reply = null;
        while (null == (reply = sendRequest(new ReadSettingsRequest(0))));
        if (!(reply instanceof ReadSettingsReply)) {
            sendDisconnect(false);
            while (!((reply = sendRequest(new ReadSettingsRequest(0))) instanceof ReadSettingsReply));
        }
        Log.d("usb_dongle_v2", "ensureResearchStopped done");
    }

    @Override
    public DeviceStatus readStatus() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // Returns null when the dongle already reports flag 1; the identity is read once and
        // cached in device.
        if (isInitialised()) return null;
        if (device == null)
            device = readParams();
        SettingsV2 settings = null;
        if (device != null) {
            settings = new SettingsV2(device.count, samplesPerPacket);
            int leadCount = device.count;
            // In both branches the frequency works out the same: with 3 leads, 5 * 1000 / 5 =
            // 1000; otherwise, 8 * 1000 / 8 = 1000. Only freqMultiplier differs.
            if (leadCount == 3) {
                settings.freqMultiplier = 5;
                settings.frequency = 5 * 1000 / 5;
            } else {
                settings.freqMultiplier = 8;
                settings.frequency = 8 * 1000 / 8;
            }

            // For each index below the divider, sends ReadSettingsRequest(i) and skips other
            // replies until a ReadSettingsReply arrives to apply.
            int divider = settings.getFrequencyDivider();
            for (int i = 0; i < divider; ++i) {
                DongleReply reply = sendRequest(new ReadSettingsRequest(i));
                while (!(reply instanceof ReadSettingsReply))
                    reply = readReply(true);
                ((ReadSettingsReply) reply).applyTo(settings, device);
            }
        }
        return settings;
    }

    @Override
    public DeviceParams readParams() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // Replies of other types are read past until the identity arrives.
        DongleReply reply = sendRequest(new ReadIdentityRequest());
        while (!(reply instanceof ReadIdentityReply)) {
            reply = readReply(true);
        }
        return ((ReadIdentityReply) reply).getIdentity();
    }

    @Override
    public DeviceStamp readData() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // GetAccessCodeRequest is resent until an AccessCodeReply comes back; a null reply also
        // loops.
        DongleReply accessCode = null;
        while (!(accessCode instanceof AccessCodeReply))
            accessCode = sendRequest(new GetAccessCodeRequest());
        long value = ((AccessCodeReply) accessCode).getAccessCode();
        return new DeviceStamp(value);
    }

    @Override
    protected DeviceOutput runResearch() throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException {
        // Reuse requires cached settings, a known identity and flag 1; otherwise a fresh start is
        // sent.
        if (pendingReadout != null && device != null && stateInfo != null && stateInfo.hasFlag1()) {
            FilterSettings inputSettings = stateMachine.getFilters();
            FilterInfo filter = dongle.createFilter(parser, pendingReadout, inputSettings);
            EcgDataPacket readout = getDongleSession();
            return buildSession(pendingReadout, device, readout, filter);
        } else {
            return researchLoop();
        }
    }

    @Override
    protected DongleReply parseReply(ByteBuffer response) throws WeirdReplyException {
        // The buffer must be array-backed with at least two bytes, because the bytes are read from
        // the array regardless of position. Byte 0 equal to 1 with byte 1 equal to 1, 2, 3 or 6
        // gives settings, pooled data, identity or access code respectively.
        byte first = response.array()[0];
        byte second = response.array()[1];
        if (first == 1) {
            if (second == 1) {
                return new ReadSettingsReply(response);
            } else if (second == 2) {
                return parser.obtainFilled(response);
            } else if (second == 3) {
                return new ReadIdentityReply(response);
            } else if (second == 6) {
                return new AccessCodeReply(response);
            }
        }
        // For any other type, an empty buffer or DongleReply.enabled gives null; otherwise the
        // type byte is reported in the exception.
        if (response.position() == 0)
            return null;

        if (DongleReply.enabled)
            return null;
        throw new WeirdReplyException("unsupported reply type: " + second, response);
    }

    @Override
    protected DeviceOutput researchLoop() throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException {
        // device is cleared so that this session's identity reply defines it.
        device = null;
        checkAccessCode();
        long value = linkId;

        SettingsV2 settings = null;
        int period = 8;
        sendRequest(ControlRequestV2.start(value, 8, 8, accessMode.getReplyCount()));
        FilterInfo filterInfo = null;
        // kept across identity replies once switched to the 3-lead values
        int freqMultiplier = 8;
        while (true) {
            DongleReply reply = readReply(true);
            if (reply instanceof ReadIdentityReply) {
                device = ((ReadIdentityReply) reply).getIdentity();
                dongle.getDongleDevice().setSettings(device);
                // With 3 leads the multiplier and period switch to 5, giving 5 * 1000 / 5 = 1000;
                // otherwise they stay 8, giving 8 * 1000 / 8 = 1000.
                settings = new SettingsV2(device.count, samplesPerPacket);
                if (device.count == 3) {
                    freqMultiplier = 5;
                    period = 5;
                }
                settings.freqMultiplier = freqMultiplier;
                settings.frequency = period * 1000 / freqMultiplier;
                FilterSettings inputSettings = stateMachine.getFilters();
                filterInfo = dongle.createFilter(parser, settings, inputSettings);
            } else if (reply instanceof ReadSettingsReply) {
                // Settings replies that arrive before any identity have no settings object yet and
                // are dropped.
                if (settings != null) {
                    ((ReadSettingsReply) reply).applyTo(settings, device);
                }
            } else if (reply instanceof EcgDataPacket) {
                // The first data packet ends the loop. With calibrated settings it remembers them
                // and returns a session; otherwise it returns a controller event chosen by whether
                // the dongle is still attached.
                if (settings != null && settings.isCalibrated()) {
                    EcgDataPacket readout = getDongleSession();
                    pendingReadout = settings;
                    return buildSession(settings, device, readout, filterInfo);
                } else {
                    ControllerEvent event = dongle.isAttached() ? ControllerEvent.ShouldReconnectDevice : ControllerEvent.DisconnectedWhileCommunicating;
                    return new DeviceOutput(event);
                }
            }
        }
    }

    /**
     * Checks sources in order: an existing linkId is kept, matched against lastAccessCode when
     * required. A retry mode always reads a fresh code, and a device stamp with tag 1 supplies
     * one. Next comes the last session time from UsbCrutches if it is non-zero and acceptable, and
     * finally a read from the dongle.
     */
    private void checkAccessCode() throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException {
        if (linkId != 0) {
            if (requireAccessCode) {
                if (linkId == lastAccessCode)
                    return;
                throw new BadAccessCodeException();
            }
            return;
        }

        if (accessMode.allowsRetry()) {
            readAccessCode();
            return;
        } else if (dongle.getDongleDevice().getDeviceStamp() != null && dongle.getDongleDevice().getDeviceStamp().tag == 1) {
            linkId = dongle.getDongleDevice().getDeviceStamp().stamp;
            return;
        }

        long lastTime = UsbCrutches.getLastSessionTime(context);
        if (lastTime != 0 && (!requireAccessCode || lastTime == lastAccessCode)) {
            linkId = lastTime;
            return;
        }

        readAccessCode();
    }

    private void readAccessCode() throws UsbRequestFailedException, BadAccessCodeException, UsbRequestTimeoutException, WeirdReplyException {
        DeviceStamp stamp = readData();
        // A null stamp leaves linkId at 0, which fails the check whenever requireAccessCode is set
        // and lastAccessCode is non-zero.
        linkId = stamp == null ? 0L : stamp.stamp;
        if (requireAccessCode) {
            if (linkId != lastAccessCode) {
                throw new BadAccessCodeException();
            }
        }
    }
}
