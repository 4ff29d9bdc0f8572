/*
 * Speaks protocol version 1 over an EcgDongleUsbConnection. Each exchange sends a request and,
 * when the request expects one, reads a reply that parseReply classifies by its first two bytes.
 * The read helpers repeat a request until a reply of the wanted type arrives. researchLoop and
 * runResearch start a stream: they send a mode or config request, read replies up to the first
 * lead data reply, create the filter, and build a session. lastProtocolInfo, device and stateInfo
 * persist between sessions and let runResearch skip reconfiguration; sendDisconnect returns the
 * dongle to idle.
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

import ru.ixrevia.ecgdongle.model.reply.DataReplyPool;
import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.ChangeModeRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.DeviceInfoReply;
import ru.ixrevia.ecgdongle.model.reply.packet.InitRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.LeadDataReply;
import ru.ixrevia.ecgdongle.model.reply.packet.ReadSettingsReply;
import ru.ixrevia.ecgdongle.model.reply.packet.SetConfigRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.SetTimeRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.StatusRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.StopStreamRequest;
import ru.ixrevia.ecgdongle.model.reply.packet.TimestampReply;
import ru.ixrevia.ecgdongle.model.reply.packet.WriteSettingsRequest;
import ru.ixrevia.ecgdongle.model.settings.SettingsV1;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class ProtoV1Transport extends UsbDongleBase {

    /**
     * A pool shared with the connection: createFilter sizes it, parseReply fills data replies from
     * it, and getDongleSession takes empty replies from it.
     */
    private final DataReplyPool replyParser = new DataReplyPool().configure(1, 100);
    /**
     * Settings from the last session that was set up; runResearch reuses them while device and
     * stateInfo are set and stateInfo has flag 1.
     */
    private SettingsV1 lastProtocolInfo = null;


    public ProtoV1Transport(Context context, EcgDongleUsbConnection connection, ByteSink logSink, PacketListener packetListener) {
        super(context, connection, logSink, packetListener);
    }


    @Override
    protected DongleReply parseReply(ByteBuffer byteBuffer) throws WeirdReplyException {
        // first two bytes of a reply identify its type
        byte t1 = byteBuffer.array()[0];
        byte t2 = byteBuffer.array()[1];
        // Type 1 with subtype 1, 2, 3 or 6 gives a settings reply, a pooled data reply, a device
        // info reply or a timestamp reply. A settings reply that fails isValid falls through as
        // unknown.
        if (t1 == 1) {
            if (t2 == 1) {
                ReadSettingsReply reply = new ReadSettingsReply(byteBuffer);
                if (reply.isValid()) return reply;
            } else if (t2 == 2) {
                return replyParser.obtainFilled(byteBuffer);
            } else if (t2 == 3) {
                return new DeviceInfoReply(byteBuffer);
            } else if (t2 == 6) {
                return new TimestampReply(byteBuffer);
            }
        }
        // An empty buffer (position 0) yields null rather than an error, and the callers' loops
        // then read again.
        if (byteBuffer.position() == 0) {
            return null;
        }
        // While DongleReply.enabled is set, unknown replies are dropped as null instead of
        // throwing.
        if (DongleReply.enabled) {
            return null;
        }
        throw new WeirdReplyException("unsupported reply type: " + t2, byteBuffer);
    }

    @Override
    public SettingsV1 readStatus() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        DongleReply answer = null;
        // Resends InitRequest until a settings reply arrives, discarding null and other replies;
        // there is no attempt limit, so only an exception ends the loop early.
        while (!(answer instanceof ReadSettingsReply)) {
            answer = sendRequestAndAwaitReply(new InitRequest());
        }
        return ((ReadSettingsReply) answer).getSettings();
    }

    @Override
    public void sendKeepAlive() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        Log.d("usb_dongle_v1", "ensureResearchStopped");

        DongleReply status = null;
        while (status == null) {
            status = sendRequestAndAwaitReply(new InitRequest());
        }

        // A missing mode, a mode with flag 1, or a reply that is not a settings reply leads to
        // sendDisconnect, followed by a fresh settings read.
        if (status.getMode() == null || status.getMode().hasFlag1() || !(status instanceof ReadSettingsReply)) {
            sendDisconnect(false);

            DongleReply settings = null;
            while (!(settings instanceof ReadSettingsReply)) {
                settings = sendRequestAndAwaitReply(new InitRequest());
            }
        }

        Log.d("usb_dongle_v1", "ensureResearchStopped done");
    }

    @Override
    public DeviceParams readParams() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        DongleReply reply = null;
        // Same retry pattern: StatusRequest is resent until a device info reply comes back.
        while (!(reply instanceof DeviceInfoReply)) {
            reply = sendRequestAndAwaitReply(new StatusRequest());
        }

        return ((DeviceInfoReply) reply).getDeviceInfo();
    }

    @Override
    public DeviceStamp readData() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        DongleReply reply = null;
        // Sends StopStreamRequest until a timestamp reply arrives, then wraps that reply's device
        // time in a DeviceStamp.
        while (!(reply instanceof TimestampReply)) {
            reply = sendRequestAndAwaitReply(new StopStreamRequest());
        }

        long timestamp = ((TimestampReply) reply).getDeviceTime();
        return new DeviceStamp(timestamp);
    }

    @Override
    protected DeviceOutput researchLoop() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        SettingsV1 settings = readStatus();
        DeviceParams params = readParams();

        FilterSettings filterSettings = stateMachine.getFilters();


        // When an access code is required, a time request built from the mains frequency and the
        // last code is sent; otherwise a plain start mode change is sent.
        if (requireAccessCode) {
            SetTimeRequest setTimeAndResumeRequest = SetTimeRequest.create(filterSettings.mainsFrequency, lastAccessCode);
            sendRequestAndAwaitReply(setTimeAndResumeRequest);
        } else {
            sendRequestAndAwaitReply(ChangeModeRequest.createStart());
        }

        DongleReply reply = null;
        // Reads up to the first lead data reply; any settings reply on the way replaces the
        // settings read earlier, so the later checks use the newest values.
        while (!(reply instanceof LeadDataReply)) {
            reply = readReply(true);
            if (reply != null) {
                if (reply instanceof ReadSettingsReply) {
                    ReadSettingsReply settingsReply = (ReadSettingsReply) reply;
                    settings = settingsReply.getSettings();
                }
            }
        }

        // When the dongle's rejection frequency differs from the filter's mains frequency, the new
        // value is written back, and replies are read until lead data flows again.
        if (settings.rejectionFrequency != filterSettings.mainsFrequency) {
            settings.setRejectionFrequency(filterSettings.mainsFrequency);
            WriteSettingsRequest writeSettingsRequest = new WriteSettingsRequest(settings, false);
            sendRequestAndAwaitReply(writeSettingsRequest);

            DongleReply readSettingsReply = null;
            // readReply(false) may return null or other replies, and the loop ignores them; only a
            // lead data reply ends it.
            while (true) {
                readSettingsReply = readReply(false);
                if (readSettingsReply instanceof LeadDataReply) break;
            }
        }

        settings.setCrmMode(accessMode);


        // The result may be null, in which case the fallback below builds a UsbFilterInfo from the
        // settings instead.
        FilterInfo filter = this.dongle.createFilter(replyParser, settings, filterSettings);

        // getDongleSession may replace stateInfo, so stateInfo is copied into settings.config only
        // after it runs.
        LeadDataReply reply1 = getDongleSession();
        settings.config = stateInfo;

        FilterInfo sessionFilter = filter == null ? new UsbFilterInfo(settings, filterSettings) : filter;
        // These values are cached for runResearch, which reuses them on the next session.
        this.device = params;
        dongle.getDongleDevice().setSettings(params);
        lastProtocolInfo = settings;

        return buildSession(settings, params, reply1, sessionFilter);
    }


    @Override
    protected DeviceOutput runResearch() throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // Runs a full setup when any cached value is missing or stateInfo lacks flag 1; otherwise
        // it reuses the cached settings and device with the current filters.
        if (lastProtocolInfo == null || device == null || stateInfo == null || !stateInfo.hasFlag1()) {
            FilterSettings filterSettings = stateMachine.getFilters();

            // The config request carries the mains frequency and the ordinal of accessMode.
            sendRequestAndAwaitReply(new SetConfigRequest(filterSettings.mainsFrequency, accessMode.ordinal()));

            SettingsV1 settings = null;
            DeviceParams params = null;

            DongleReply reply = null;
            // Collects settings and device info until lead data arrives; if either is still
            // missing at that point, it returns a reconnect event instead of a session.
            while (true) {
                reply = readReply(true);
                if (reply instanceof ReadSettingsReply) {
                    ReadSettingsReply settingsReply = (ReadSettingsReply) reply;
                    settings = settingsReply.getSettings();
                    settings.setCrmMode(accessMode);
                } else if (reply instanceof DeviceInfoReply) {
                    DeviceInfoReply infoReply = (DeviceInfoReply) reply;
                    params = infoReply.getDeviceInfo();
                } else if (reply instanceof LeadDataReply) {
                    if (settings == null || params == null) {
                        return new DeviceOutput(ControllerEvent.ShouldReconnectDevice);
                    }
                    break;
                }
            }
            // The lead data reply's mode becomes both stateInfo and the settings' config.
            this.stateInfo = settings.config = reply.getMode();

            FilterInfo info = dongle.createFilter(replyParser, settings, filterSettings);

            this.device = params;
            dongle.getDongleDevice().setSettings(params);
            LeadDataReply reply1 = (LeadDataReply) reply;
            lastProtocolInfo = settings;

            return buildSession(settings, params, reply1, info);
        } else {
            UsbFilterInfo filterInfo = new UsbFilterInfo(lastProtocolInfo, stateMachine.getFilters());
            LeadDataReply reply1 = getDongleSession();

            return buildSession(lastProtocolInfo, device, reply1, filterInfo);
        }
    }

    @Override
    public FilterInfo scan(ChannelState unit, FilterSettings filterSettings) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        // A ready unit gets its filter from the connection. Otherwise, when the CRM mode allows
        // retry, a mode change built from the enabled flags is sent and a UsbFilterInfo for that
        // mode is returned; in every other case the result is null.
        if (unit.getUnit().isReady()) {
            return dongle.createFilterFor(unit, filterSettings);
        } else if (((SettingsV1) unit.getUnit()).getCrmMode().allowsRetry()) {
            DongleMode mode = DongleMode.ofFlags(filterSettings.enabled);
            sendRequestAndAwaitReply(new ChangeModeRequest(mode));
            return new UsbFilterInfo(mode, (SettingsV1) unit.getUnit(), filterSettings);
        } else {
            return null;
        }
    }


    @Override
    public void sendDisconnect(boolean resetFilters) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        try {
            // Nothing is sent when the connection is down or stateInfo lacks flag 1, but the
            // finally block still resets the state machine when resetFilters is set.
            if (!dongle.isConnected()) return;
            if (stateInfo == null || !stateInfo.hasFlag1()) return;

            if (accessMode.allowsRetry()) {
                sendRequestAndAwaitReply(ChangeModeRequest.createIdle());
                // After the idle request, replies are read until one is null or stateInfo loses
                // flag 1; each reply's mode replaces stateInfo.
                while (true) {
                    if (stateInfo != null && stateInfo.hasFlag1()) {
                        DongleReply reply = readReply(false);
                        if (reply == null) break;
                        stateInfo = reply.getMode();
                    } else {
                        break;
                    }
                }
            }
        } finally {
            if (resetFilters) {
                this.stateMachine.reset();
            }
        }
    }


    private DongleReply sendRequestAndAwaitReply(DongleRequest dongleRequest) throws UsbRequestFailedException, UsbRequestTimeoutException, WeirdReplyException {
        dongle.sendRequest(dongleRequest);
        // After sending, the request buffer is passed to callbacks when they are set.
        if (callbacks != null) {
            callbacks.onBuffer(dongleRequest.getBuffer());
        }
        // Requests that expect no reply return null, and no read is attempted.
        if (dongleRequest.expectsReply()) {
            return readReply(true);
        } else {
            return null;
        }
    }

    @Override
    public LeadDataReply getDongleSession() {
        // Takes an empty pooled reply and hands it to the connection's setListener, which for
        // NativeUsb reads one data reply and passes the sample array to it.
        LeadDataReply reply = (LeadDataReply) replyParser.obtainEmpty();
        dongle.setListener(reply);

        // stateInfo is replaced only when it is missing or its bits differ from the reply's mode;
        // the new mode is built from those bits alone.
        if (stateInfo == null || stateInfo.getBits() != reply.getMode().getBits()) {
            stateInfo = new DongleMode(reply.getMode().getBits());
        }

        return reply;
    }
}
