/*
 * Implements DeviceStatus from per-channel amplitude and level arrays together with shared
 * maxValue and averageValue. Bias, scale, mode and the sample limits are all derived from the
 * product maxValue * averageValue, and the sample range is symmetric around zero. toJson and the
 * JSON constructor round-trip every field, with the mains rate stored by its index.
 */
package ru.ixrevia.transport.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.manager.location.MainsFrequency;

public abstract class ChannelConfig implements DeviceStatus {
    public final int channelCount;
    public final double[] amplitudes, levels;
    public MainsFrequency rate = MainsFrequency.hz50;
    public int maxValue;
    public int averageValue;
    public int frequency;
    public int freqMultiplier;
    final int version;
    private final int bufferSize;

    public ChannelConfig(final int version, final int channels, final int bufferSize) {
        this.version = version;
        channelCount = channels;
        amplitudes = new double[channels];
        levels = new double[channels];
        this.bufferSize = bufferSize;
    }


    @Override
    public double getBias(int index) {
        // For example, amplitude 0.5 with maxValue 100 and averageValue 4 gives 0.5 * 100 * 4 =
        // 200.
        return amplitudes[index] * maxValue * averageValue;
    }

    @Override
    public double getScale(int index) {
        // Inverse scaling of getBias; levels is double, so a zero maxValue or averageValue yields
        // infinity or NaN instead of throwing.
        return levels[index] / maxValue / averageValue;
    }

    @Override
    public int getSize() {
        return channelCount;
    }

    @Override
    public int getMode() {
        // Uses integer division, for example 100 * 4 / 8 = 50, and 3 * 2 / 8 = 0.
        return maxValue * averageValue / 8;
    }


    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getMinSample() {
        // Always the negative of getMaxSample.
        return -maxValue * averageValue;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getBitDepth() {
        return 16;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getMaxSample() {
        // For example, 100 * 4 = 400, which makes getMinSample -400.
        return maxValue * averageValue;
    }

    @Override
    public ChannelLayout getSettings() {
        // Builds a new layout from the channel count on every call.
        return ChannelLayout.forChannelCount(channelCount);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // The rate is stored by index, and MainsFrequency.fromIndex reads it back.
        object.put("r", rate.getIndex());
        object.put("ch", channelCount);
        object.put("max", maxValue);
        object.put("ave", averageValue);
        object.put("f", frequency);
        object.put("vr", bufferSize);
        object.put("v", version);
        object.put("freqMul", freqMultiplier);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < amplitudes.length; i++) {
            arr.put(amplitudes[i]);
        }
        object.put("b", arr);
        arr = new JSONArray();
        // Bounding by amplitudes.length is the same as bounding by levels.length, since both
        // arrays are sized by channelCount.
        for (int i = 0; i < amplitudes.length; i++) {
            arr.put(levels[i]);
        }
        object.put("k", arr);
        return object;
    }

    public ChannelConfig(final JSONObject json) throws JSONException {
        rate = MainsFrequency.fromIndex(json.getInt("r"));
        channelCount = json.getInt("ch");
        maxValue = json.getInt("max");
        averageValue = json.getInt("ave");
        frequency = json.getInt("f");
        bufferSize = json.getInt("vr");
        version = json.getInt("v");
        // When "freqMul" is absent or null, freqMultiplier stays 0.
        if (!json.isNull("freqMul"))
            freqMultiplier = json.getInt("freqMul");

        amplitudes = new double[channelCount];
        levels = new double[channelCount];
        JSONArray arr = json.getJSONArray("b");
        // A JSON array shorter than channelCount leaves the remaining entries at 0.0. A longer one
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arr.length(); i++) {
            amplitudes[i] = arr.getDouble(i);
        }
        arr = json.getJSONArray("k");
        for (int i = 0; i < arr.length(); i++) {
            levels[i] = arr.getDouble(i);
        }

    }
}
