/*
 * Version 1 dongle settings held as public mutable fields, from which scale and sample range are
 * derived. toJson and the JSON constructor use the same short keys, so a saved object can be read
 * back field for field. The channel count comes from the DongleMode flag and feeds getScale,
 * getMinSample and getMaxSample.
 */
package ru.ixrevia.ecgdongle.model.settings;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.transport.device.ChannelLayout;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.device.ReplyMode;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class SettingsV1 implements DeviceStatus {

    /**
     * These defaults apply only to the DongleMode constructor; the JSON constructor overwrites
     * every field, and maxValue, averageValue and fValue otherwise start at 0.
     */
    public MainsFrequency rejectionFrequency = MainsFrequency.hz50;

    public double gainZero = 150;
    public double gainOther = 300;

    public int rfThreshold=20;
    public int rqThreshold=5;

    public int maxValue;
    public int medianValue;
    public int averageValue;
    public int fValue;

    ReplyMode crmMode = ReplyMode.No;
    public DongleMode config;

    public SettingsV1(DongleMode config) {
        this.config = config;
    }

    @Override
    public double getScale(int number) {
        // Channel 0 uses gainZero and all others gainOther. For example, gainZero 150, maxValue
        // 1000 and one channel give 0.15. With maxValue 0 the double division yields infinity
        // instead of throwing.
        double gain = number == 0 ? gainZero : gainOther;
        return gain / maxValue / getChannelCount();
    }

    @Override
    public int getMode() {
        // Integer arithmetic multiplies before dividing, so the result is truncated. For example,
        // maxValue 100 and averageValue 3 give 300/8 = 37.
        return maxValue * averageValue/8;
    }

    @Override
    public DongleModel getInfo() {
        return DongleModel.EcgDongle;
    }

    @Override
    public int getMinSample() {
        // The cast truncates toward zero. For example, maxValue 1000 with 2 channels gives -640.
        return (int) (maxValue * (-0.32) * getChannelCount());
    }

    @Override
    public int getFrequency() {
        return fValue;
    }

    @Override
    public int getMaxSample() {
        return maxValue * getChannelCount();
    }

    public int getRejectionHz() {
        switch (rejectionFrequency) {
            case hz50: return 50;
            case hz60: return 60;
            // Only the 50 and 60 Hz values map to a number; any other MainsFrequency throws.
            default: throw new IllegalArgumentException("support only rejection filter frequencies: 50 Hz and 60 Hz");
        }
    }

    public int getChannelCount(){
        // When the mode flag is set, averageValue doubles as the channel count; otherwise one
        // channel is assumed.
        return config.hasFlag8() ? averageValue : 1;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public int getBufferSize() {
        return 100;
    }

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public int getBitDepth() {
        return 16;
    }

    @Override
    public double getBias(int i) {
        return 0;
    }

    public ReplyMode getCrmMode() {
        return crmMode;
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the reply mode, which defaults to No.
        return crmMode.allowsRetry();
    }

    public void setCrmMode(ReplyMode crmMode) {
        this.crmMode = crmMode;
    }

    @Override
    public ChannelLayout getSettings() {
        return ChannelLayout.Channels2;
    }

    public void setRejectionFrequency(MainsFrequency rejectionFrequency) {
        this.rejectionFrequency = rejectionFrequency;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject ca = new JSONObject();
        ca.put("v", 1);
        ca.put("r", rejectionFrequency.getIndex());
        ca.put("c2", gainZero);
        ca.put("c3", gainOther);
        ca.put("rf", rfThreshold);
        ca.put("rq", rqThreshold);
        ca.put("max", maxValue);
        ca.put("med", medianValue);
        ca.put("ave", averageValue);
        ca.put("f", fValue);
        // The reply mode is stored as its ordinal, so reordering the ReplyMode constants changes
        // how saved settings are read back.
        ca.put("crm", crmMode.ordinal());
        ca.put("md", config.getBits());
        return ca;
    }

    /**
     * Every key written by toJson is required here, and a missing one throws JSONException. The
     * "v" key is not read because SettingsParser has already dispatched on it.
     */
    public SettingsV1(JSONObject jsonObject) throws JSONException {
        rejectionFrequency = MainsFrequency.fromIndex(jsonObject.getInt("r"));
        gainZero = jsonObject.getDouble("c2");
        gainOther = jsonObject.getDouble("c3");
        rfThreshold = jsonObject.getInt("rf");
        rqThreshold = jsonObject.getInt("rq");
        maxValue = jsonObject.getInt("max");
        medianValue = jsonObject.getInt("med");
        averageValue = jsonObject.getInt("ave");
        fValue = jsonObject.getInt("f");
        // An ordinal outside the ReplyMode range throws ArrayIndexOutOfBoundsException.
        crmMode = ReplyMode.values()[jsonObject.getInt("crm")];
        // The stored mode bits are narrowed to a byte before being wrapped.
        config = new DongleMode((byte)jsonObject.getInt("md"));
    }
}
