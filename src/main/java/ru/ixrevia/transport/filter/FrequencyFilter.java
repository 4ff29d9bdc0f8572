/*
 * Holds a low- or high-pass filter as a type and a cut-off frequency. It formats both for display
 * and writes them to JSON as "t" and "f". The static fromJsonArray reads a saved filter list back,
 * choosing the class for each entry from its "t" value.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;

import app.dongle.StringIds;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter given by its cut-off frequency in Hertz (low-pass or high-pass).
 */
public class FrequencyFilter implements Filter {
    public final FilterType type;
    public final double frequency;

    public FrequencyFilter(FilterType type, double frequency) {
        this.type = type;
        this.frequency = frequency;
    }

    /**
     * Rebuilds the list FilterInfo.toJson wrote: each entry's "t" names its FilterType; Median
     * and Rejection entries have their own classes, the others are frequency filters.
     */
    public static List<Filter> fromJsonArray(JSONArray array) throws JSONException {
        List<Filter> filters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject in = array.getJSONObject(i);
            // A missing "t" throws JSONException. A name that is not a FilterType constant makes
            // valueOf throw an unchecked IllegalArgumentException instead.
            FilterType type = FilterType.valueOf(in.getString("t"));
            switch (type) {
                case Median:
                    filters.add(new MedianFilter(in));
                    break;
                case Rejection:
                    filters.add(new AveragingFilter(in));
                    break;
                default:
                    // Lpf and Hpf reach this branch. A missing "f" throws JSONException.
                    filters.add(new FrequencyFilter(type, in.getDouble("f")));
                    break;
            }
        }
        return filters;
    }

    @Override
    public FilterType getType() {
        return type;
    }

    /**
     * Gives "<label>=<frequency> <Hz>" with the device locale's digits.
     */
    @Override
    public String describe(Context context) {
        // The same locale formats the label and the number, so digits and decimal separator agree.
        Locale locale = context.getResources().getConfiguration().locale;
        return String.format(locale, "%s=%s %s",
                type.getLabel(context), format(locale), context.getString(StringIds.Hz));
    }

    @Override
    public String describeEn() {
        return String.format(Locale.US, "%s=%s Hz", type.getLabel(), format(Locale.US));
    }

    private String format(Locale locale) {
        // "0.###" drops trailing zeros and keeps at most three decimals: 150.0 gives "150" and
        // 0.6667 gives "0.667". The separator follows the locale, so a comma locale gives "0,05"
        // for 0.05.
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(locale)).format(frequency);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("t", type.name());
        out.put("f", frequency);
        return out;
    }
}
