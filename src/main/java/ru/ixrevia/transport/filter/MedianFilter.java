/*
 * Median filter described by its order alone, which it converts to and from JSON and to display
 * text.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MedianFilter implements Filter {
    public final int order;

    public MedianFilter(int order) {
        this.order = order;
    }

    public MedianFilter(JSONObject in) throws JSONException {
        order = in.getInt("o");
    }

    public FilterType getType() {
        return FilterType.Median;
    }

    /**
     * Formats with the device's configured locale, whereas describeEn uses Locale.US. Order 5
     * gives "label=5".
     */
    public String describe(Context context) {
        return String.format(
                context.getResources().getConfiguration().locale,
                "%s=%d",
                getType().getLabel(context),
                order
        );
    }

    public String describeEn() {
        return String.format(
                Locale.US,
                "%s=%d",
                getType().getLabel(),
                order
        );
    }

    /**
     * Stores the type name under "t" next to the order under "o"; the JSON constructor reads only
     * "o".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("t", FilterType.Median.name());
        out.put("o", order);
        return out;
    }
}
