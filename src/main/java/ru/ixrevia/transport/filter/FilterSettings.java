/*
 * Holds the filter parameters: whether filtering is on, the bit depth, the sample rate and the
 * mains frequency, none of which can change after construction. An instance comes from defaults,
 * from explicit values, from a copy with a new enabled flag, or from JSON written by toJson. When
 * disabled, toJson writes only the flag, and the JSON constructor then fills the other fields with
 * the same defaults as the no-argument constructor.
 */
package ru.ixrevia.transport.filter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.manager.location.DefaultWindow;
import ru.ixrevia.transport.manager.location.MainsFrequency;

public class FilterSettings {
    public final boolean compat = false;
    public final boolean enabled;
    public final MainsFrequency mainsFrequency;
    public final int bits;
    public final SampleRate sampleRate;

    /**
     * These single-letter keys are shared by toJson and the JSON constructor, and renaming one
     * stops saved data from being read back.
     */
    private final String enabledKey = "f";
    private final String bitsKey = "q";
    private final String sampleRateKey = "u";
    private final String mainsKey = "r";

    public enum SampleRate {
        Hz35(35),
        Hz100(100);

        public final int value;

        SampleRate(int value) {
            this.value = value;
        }

        /**
         * Any value other than 35 or 100 falls back to Hz100, so an input of 50 reads back as 100.
         */
        public static SampleRate fromValue(int value) {
            switch (value) {
            case 35:
                return Hz35;
            case 100:
                return Hz100;
            default:
                return Hz100;
            }
        }
    }

    public FilterSettings() {
        enabled = true;
        bits = 24;
        sampleRate = SampleRate.Hz100;
        // The mains frequency comes from DefaultWindow.getCurrentFrequencyValue, not from a fixed
        // number.
        mainsFrequency = DefaultWindow.getCurrentFrequencyValue();
    }

    public FilterSettings(JSONObject out) throws JSONException {
        enabled = out.getBoolean(enabledKey);
        if (enabled) {
            bits = out.getInt(bitsKey);

            // The "r" key holds the mains frequency in Hertz, the same number getMainsHz returns.
            mainsFrequency = MainsFrequency.fromHertz(out.getInt(mainsKey));

            sampleRate = SampleRate.fromValue(out.getInt(sampleRateKey));
        } else {
            // Disabled JSON holds only "f", so the other fields get the no-argument defaults: 24
            // bits, Hz100 and the current mains frequency.
            bits = 24;
            sampleRate = SampleRate.Hz100;
            mainsFrequency = DefaultWindow.getCurrentFrequencyValue();
        }
    }

    public FilterSettings(boolean enabled, int bits, SampleRate sampleRate, MainsFrequency mainsFrequency) {
        this.enabled = enabled;
        this.bits = bits;
        this.sampleRate = sampleRate;
        this.mainsFrequency = mainsFrequency;
    }

    public FilterSettings(FilterSettings filterSettings, boolean enabled) {
        // Every field comes from the source except enabled, which comes from the argument. A null
        // source throws NullPointerException.
        this.mainsFrequency = filterSettings.mainsFrequency;
        this.enabled = enabled;
        this.bits = filterSettings.bits;
        this.sampleRate = filterSettings.sampleRate;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put(enabledKey, enabled);
        // Bits, mains hertz and sample rate are written only when enabled, giving for example
        // {"f":true,"q":24,"r":50,"u":100}.
        if (enabled) {
            out.put(bitsKey, bits);
            out.put(mainsKey, mainsFrequency.getHertz());
            out.put(sampleRateKey, sampleRate.value);
        }
        return out;
    }

    public int getMainsHz() {
        return mainsFrequency.getHertz();
    }
}
