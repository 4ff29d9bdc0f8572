/*
 * Summarises a span of samples with rates derived from interval lengths and converts the summary
 * to and from JSON. The list constructor turns an RR series into average, maximum and minimum
 * rates, each 60 divided by an interval length. It also keeps the extreme intervals and a
 * regularity flag and copies the event positions. toJson and the JSONObject constructor map the
 * same public fields to short keys and back.
 */
package ru.ixrevia.common.ecg.wavelet;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.ecg.analysis.Interval;
import ru.ixrevia.common.ecg.analysis.RRSeries;
import ru.ixrevia.common.model.Session2;

public class RunSummary {

    public int startSample;
    public int endSample;
    public float minimum;
    public float maximum;
    public float average;
    public int dayIndex;
    public int dayCount;
    public Interval minTempo;
    public Interval maxTempo;
    public boolean regular;
    public boolean hasEvents;
    /**
     * Null unless set from a non-empty event list together with a non-null RR series, or read from
     * JSON.
     */
    public long[] eventSamples;

    public RunSummary() {
        super();
    }

    /**
     * dayIndex takes the number of the session's category, and dayCount takes the session id.
     */
    public void setDay(Session2 session) {
        dayIndex = session.getCategory().getNumber();
        dayCount = session.getId();
    }

    /**
     * Stores the interval as maxTempo and sets minimum to 60 / length, or to -1 for a zero length;
     * a length of 2 gives 30. The constructor passes the longest RR here.
     */
    public void setMinimum(Interval v) {
        maxTempo = v;
        minimum = v.length == 0 ? -1 : (float) (60/v.length);
    }

    /**
     * Uses the same conversion as setMinimum, but the interval goes to minTempo and the rate to
     * maximum; the constructor passes the shortest RR here.
     */
    public void setMaximum(Interval v) {
        minTempo = v;
        maximum = v.length == 0 ? -1 : (float) (60/v.length);
    }

    /**
     * s, e, min, max, avg, reg and ie are always written. da and d are written only when non-zero,
     * minD and maxD only when set, and es only when non-empty. Returns null if the library throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("s", startSample);
            json.put("e", endSample);
            json.put("min", minimum);
            json.put("max", maximum);
            json.put("avg", average);
            json.put("reg", regular);
            if (dayIndex != 0) {
                json.put("da", dayIndex);
            }
            if (dayCount != 0) {
                json.put("d", dayCount);
            }
            if (minTempo != null) {
                json.put("minD", minTempo.toJson());
            }
            if (maxTempo != null) {
                json.put("maxD", maxTempo.toJson());
            }
            json.put("ie", hasEvents);
            if (eventSamples != null && eventSamples.length > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < eventSamples.length; i++) {
                    jsonArray.put(eventSamples[i]);
                }
                json.put("es", jsonArray);
            }
            return json;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RunSummary(int startSample, int endSample, RRSeries rrSeries, List<Long> events) {

        this.startSample = startSample;
        this.endSample = endSample;

        // A null series leaves the rates at 0 and skips the events, even when events are given.
        if (rrSeries != null) {
            average = (float) rrSeries.averageRR();
            // An average of 0.75 gives 80; a zero average gives -1.
            average = average == 0 ? -1 : (60 / average);
            setMaximum(rrSeries.getShortestRR());
            setMinimum(rrSeries.getLongestRR());
            regular = rrSeries.isRegular();

            if (events != null && events.size() > 0) {
                hasEvents = true;

                long[] eventStamps = new long[events.size()];
                for (int i = 0; i < events.size(); i++) {
                    eventStamps[i] = events.get(i);
                }
                eventSamples = eventStamps;
            }
        }
    }

    /**
     * Each key is read only when present and non-null, so absent keys leave Java defaults; numbers
     * are read as doubles and narrowed. A JSONException stops reading at that key and keeps the
     * fields already set.
     */
    public RunSummary(JSONObject json) {
        try {
            if (!json.isNull("s")) {
                startSample = (int) json.getDouble("s");
            }
            if (!json.isNull("e")) {
                endSample = (int) json.getDouble("e");
            }
            if (!json.isNull("min")) {
                minimum = (float) json.getDouble("min");
            }
            if (!json.isNull("max")) {
                maximum = (float) json.getDouble("max");
            }
            if (!json.isNull("avg")) {
                average = (float) json.getDouble("avg");
            }
            if (!json.isNull("da")) {
                dayIndex = (int) json.getDouble("da");
            }
            if (!json.isNull("d")) {
                dayCount = (int) json.getDouble("d");
            }
            if (!json.isNull("reg")) {
                regular = json.getBoolean("reg");
            }
            if (!json.isNull("minD")) {
                minTempo = new Interval(json.getJSONObject("minD"));
            }
            if (!json.isNull("maxD")) {
                maxTempo = new Interval(json.getJSONObject("maxD"));
            }
            if (!json.isNull("ie")) {
                hasEvents = json.getBoolean("ie");
            }
            if (!json.isNull("es")) {
                JSONArray jsonArray = json.getJSONArray("es");
                eventSamples = new long[jsonArray.length()];
                for (int i = 0; i < eventSamples.length; i++) {
                    eventSamples[i] = jsonArray.getLong(i);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
