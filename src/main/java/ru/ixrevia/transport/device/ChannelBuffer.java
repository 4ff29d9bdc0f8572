/*
 * Holds the sampling parameters of one channel. It takes them either from a DeviceStatus, through
 * createBuffers or the first constructor, or from JSON written by toJson. configure is the single
 * place that copies status values in: it recomputes rate, period, totalSize, the sample limits and
 * the scale, and it remembers the status as source. getLead reads from that source, so it needs
 * configure to have run first. The JSON constructor only sets source when it is given a non-null
 * default status.
 */
package ru.ixrevia.transport.device;

import app.dongle.signal.Lead;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelBuffer {

    public final int channelIndex;
    public final int bias;
    public final int bufferSize;
    public final int bitDepth;
    /**
     * When JSON lacks "m", maxSize keeps its default of 4096. When JSON lacks "mi", minSize stays
     * 0.
     */
    protected int maxSize = 256 * 16, minSize;
    protected double rawLevel;
    protected float scale;
    protected double rate;
    DeviceStatus source;
    public int totalSize;
    public int period;

    public int getBias() {
        return bias;
    }

    public ChannelBuffer(final int channelIndex, DeviceStatus info) {
        this.channelIndex = channelIndex;

        bias = (int) info.getBias(channelIndex);
        bufferSize = info.getBufferSize();
        bitDepth = info.getBitDepth();
        configure(info);
    }

    /**
     * Builds one buffer for each channel index from 0 to getSize() - 1. A size of 0 gives an empty
     * array.
     */
    public static ChannelBuffer[] createBuffers(final DeviceStatus info) {
        final int max = info.getSize();
        final ChannelBuffer[] ret = new ChannelBuffer[max];
        for (int i = 0; i < max; i++) {
            ret[i] = new ChannelBuffer(i, info);
        }

        return ret;
    }

    public float getScale() {
        // Returns the reciprocal of rawLevel, whereas getFloatScale returns rawLevel itself. A
        // rawLevel of 0 gives Infinity rather than an exception, for example 1.0 / 0.0.
        return (float) (1.0 / rawLevel);
    }

    public int getPeriod() {
        return period;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getBitDepthValue() {
        return bitDepth;
    }

    public double getRawLevel() {
        return rawLevel;
    }

    public int getExtraSize() {
        return 0;
    }

    public float getFloatScale() {
        return scale;
    }

    /**
     * bias, minSize and source take no part in equality; hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelBuffer)) return false;

        ChannelBuffer buffer = (ChannelBuffer) o;

        if (Float.compare(buffer.scale, scale) != 0) return false;
        if (Double.compare(buffer.rawLevel, rawLevel) != 0) return false;
        if (Double.compare(buffer.rate, rate) != 0) return false;
        if (period != buffer.period) return false;
        if (bitDepth != buffer.bitDepth) return false;
        if (channelIndex != buffer.channelIndex) return false;
        if (maxSize != buffer.maxSize) return false;
        if (bufferSize != buffer.bufferSize) return false;
        return totalSize == buffer.totalSize;
    }

    public double getRate() {
        return rate;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Both +0.0f and -0.0f compare equal to +0.0f here, so both hash to 0. equals still tells
        // them apart through Float.compare.
        result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        long temp;
        temp = Double.doubleToLongBits(rawLevel);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(rate);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + period;
        result = 31 * result + bitDepth;
        result = 31 * result + channelIndex;
        result = 31 * result + maxSize;
        result = 31 * result + bufferSize;
        result = 31 * result + totalSize;
        return result;
    }

    public Lead getLead() {
        return source.getSettings().getOutputLeads()[channelIndex];
    }

    public float getMaxSizeScaled() {
        // Multiplies the larger of maxSize and minSize by scale, for example max(400, -400) * 0.5
        // = 200. getMaxScaled below uses the smaller one.
        return (maxSize > minSize ? maxSize : minSize) * scale;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public float getMaxScaled() {
        return (minSize < maxSize ? minSize : maxSize) * scale;
    }

    public int getMinSizeValue() {
        return minSize;
    }

    /**
     * totalSize and scale are not written. The JSON constructor rebuilds totalSize as p * bs, and
     * it rebuilds scale from "dm".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("p", period);
        object.put("bs", bufferSize);
        object.put("s", bitDepth);
        object.put("n", channelIndex);
        object.put("dm", rawLevel);
        object.put("f", rate);
        object.put("m", maxSize);
        object.put("mi", minSize);
        object.put("z", bias);
        return object;
    }

    /**
     * Overwrites period, rate, sizes, rawLevel and scale, but not bufferSize, bitDepth or
     * bias.
     */
    public void configure(DeviceStatus info) {
        source = info;
        rate = info.getFrequency();

        // Turns the rate into a whole period, for example 1000 / 250 = 4. A rate above 1000, such
        // as 2000, gives 0.5, which the cast truncates to 0 and the next line clamps to 1.
        double period = 1000 / rate;
        this.period = (int) period;
        if (this.period <= 0) this.period = 1;
        this.maxSize = info.getMaxSample();
        this.minSize = info.getMinSample();
        // For example, period 4 with bufferSize 64 gives totalSize 256.
        this.totalSize = this.period * bufferSize;

        rawLevel = info.getScale(channelIndex);
        this.scale = (float) this.rawLevel;

    }

    @Override
    public String toString() {
        return String.format(Locale.US, "num: %d, bufSize : %d, period: %d",
                channelIndex, bufferSize, period);
    }

    /**
     * Reads the keys that toJson writes. "p", "bs", "s", "n" and "z" are required, and getInt
     * throws when any is missing. isNull is also true for an absent key, so a missing "m" or "mi"
     * keeps the field defaults.
     */
    public ChannelBuffer(final JSONObject json, final DeviceStatus def) throws JSONException {
        period = json.getInt("p");
        bufferSize = json.getInt("bs");
        bitDepth = json.getInt("s");
        channelIndex = json.getInt("n");
        totalSize = period * bufferSize;
        if (!json.isNull("m"))
            maxSize = json.getInt("m");
        if (!json.isNull("mi"))
            minSize = json.getInt("mi");
        if (json.has("dm"))
            scale = (float) (rawLevel = json.getDouble("dm"));

        // Without "f", the rate is derived from the period, for example p = 4 gives 1000 / 4.0 =
        // 250.
        if (json.has("f"))
            rate = json.getDouble("f");
        else
            rate = 1000 / (double)period;
        bias = json.getInt("z");

        // configure then overwrites period, rate, the sizes, rawLevel and scale from def. Only
        // bufferSize, bitDepth, channelIndex and bias keep their JSON values.
        if (def != null) {
            configure(def);
        }
    }
}
