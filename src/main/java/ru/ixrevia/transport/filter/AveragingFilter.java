package ru.ixrevia.transport.filter;

import android.content.Context;

import app.dongle.StringIds;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mains rejection by averaging: the mains frequency in Hertz, the sample bit count, and the two
 * thresholds of the dongle's rejection stage (rq, rf).
 */
public class AveragingFilter implements Filter {
    public final int frequency;
    public final int bits;
    public final int rqThreshold;
    public final int rfThreshold;

    public AveragingFilter(int frequency, int bits, int rqThreshold, int rfThreshold) {
        this.frequency = frequency;
        this.bits = bits;
        this.rqThreshold = rqThreshold;
        this.rfThreshold = rfThreshold;
    }

    /**
     * Reads the keys written by toJson; a missing key throws JSONException.
     */
    public AveragingFilter(JSONObject in) throws JSONException {
        frequency = in.getInt("f");
        bits = in.getInt("b");
        rqThreshold = in.getInt("rq");
        rfThreshold = in.getInt("rf");
    }

    @Override
    public FilterType getType() {
        return FilterType.Rejection;
    }

    @Override
    public String describe(Context context) {
        return String.format(
                context.getResources().getConfiguration().locale,
                "%s=%d %s",
                getType().getLabel(context),
                frequency,
                context.getString(StringIds.Hz));
    }

    @Override
    public String describeEn() {
        return String.format(Locale.US, "%s=%d Hz", getType().getLabel(), frequency);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("t", getType().name());
        out.put("f", frequency);
        out.put("b", bits);
        out.put("rq", rqThreshold);
        out.put("rf", rfThreshold);
        return out;
    }
}
