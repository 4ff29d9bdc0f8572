/*
 * Holds a filtering setup made of an on/off flag, optional FilterSettings and an ordered list of
 * Filter objects, and turns it into display text and JSON. It can be built from explicit
 * parameters, from saved JSON, from another Filterable, or through forDemoResearch, which chains
 * addFilter calls. describe and describeEn walk the list and print only filters whose type is
 * visible. toJson writes the settings and the list, and the JSON constructor reads them back, with
 * the list written only while enabled is true.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;

import app.dongle.StringIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterInfo implements Filterable {
    /**
     * The JSON constructor and toJson must use this same pair of keys: "f" holds the filter array
     * and "s" the settings object.
     */
    private final static String KEY_FILTERS = "f";
    private final static String KEY_FILTER_SETTINGS = "s";

    protected boolean enabled;
    protected FilterSettings filterSettings;
    /**
     * Filters keep insertion order, and describe and toJson emit them in that order.
     */
    protected final List<Filter> filters;

    public static FilterInfo forDemoResearch(FilterSettings forFilterSettings, int demoResearchType) {
        FilterInfo filter;
        // Type 1 ignores the settings' enabled flag, forces filtering on and uses fixed 30 and 0.2
        // frequencies; every other type follows the settings.
        if (demoResearchType == 1) {
            filter = new FilterInfo(true, forFilterSettings)
                    .addFilter(FilterType.Lpf, 30)
                    .addFilter(FilterType.Hpf, 0.2)
            ;
        } else {
            filter = new FilterInfo(forFilterSettings.enabled, forFilterSettings);
            // The low-pass frequency equals the sample rate value, so Hz35 gives 35 and Hz100
            // gives 100. Both frequency filters are added even when the settings are disabled.
            filter = filter.addFilter(FilterType.Hpf, 0.1)
                    .addFilter(FilterType.Lpf, forFilterSettings.sampleRate.value)
            ;

            if (forFilterSettings.enabled) {
                // The averaging filter goes after the two frequency filters. It gets the mains
                // frequency in hertz and the bit depth, with zero for its last two arguments.
                filter.filters.add(new AveragingFilter(
                        forFilterSettings.getMainsHz(),
                        forFilterSettings.bits,
                        0,
                        0));
            }
        }
        return filter;
    }

    public FilterInfo(boolean enabled, boolean averagingEnabled, int order, int averagingCount, int averagingStep, int averagingDepth, int averagingShift, double hpfHz, double lpfHz) {
        this.enabled = enabled;

        filters = new ArrayList<>();
        // When disabled, the list stays empty and filterSettings stays null. Otherwise high-pass
        // comes first, then low-pass, then the optional median and averaging filters.
        if (!enabled)
            return;

        addFilter(FilterType.Hpf, hpfHz);
        addFilter(FilterType.Lpf, lpfHz);

        // An order of 0 or 1 adds no median filter; an order of 3 adds MedianFilter(3).
        if (order > 1) {
            filters.add(new MedianFilter(order));
        }

        if (averagingEnabled) {
            filters.add(new AveragingFilter(averagingCount, averagingStep, averagingDepth, averagingShift));
        }
    }

    public FilterInfo(JSONObject in) throws JSONException {
        // isNull is true both for a missing "s" key and for a JSON null, and either case leaves
        // the settings null.
        if (!in.isNull(KEY_FILTER_SETTINGS))
            filterSettings = new FilterSettings(in.getJSONObject(KEY_FILTER_SETTINGS));
        else
            filterSettings = null;

        // The presence of "f" alone decides enabled. This matches toJson, which writes that key
        // only when enabled.
        this.enabled = in.has(KEY_FILTERS);
        if (enabled) {
            filters = FrequencyFilter.fromJsonArray(in.getJSONArray(KEY_FILTERS));
        } else {
            filters = new ArrayList<>();
        }
    }

    public FilterInfo(Filterable filterData) {
        filters = new ArrayList<>();

        // Only the enabled flag is copied, plus the settings reference when the source is a
        // FilterInfo. The filter list always starts empty, and a null source gives a disabled
        // object with no settings.
        if (filterData == null) {
            enabled = false;
            filterSettings = null;
        } else {
            enabled = filterData.isFilteringEnabled();

            if (filterData instanceof FilterInfo) {
                filterSettings = ((FilterInfo) filterData).filterSettings;
            }
        }
    }

    public FilterInfo(boolean enabled, FilterSettings filterSettings) {
        this.enabled = enabled;
        this.filterSettings = filterSettings;
        filters = new ArrayList<>();
    }

    /**
     * Returns this so calls can be chained, as forDemoResearch does.
     */
    protected FilterInfo addFilter(FilterType type, double frequency) {
        filters.add(new FrequencyFilter(type, frequency));
        return this;
    }

    /**
     * Returns the internal list itself, so anything the caller adds changes this object.
     */
    public List<Filter> getFilters() {
        return filters;
    }

    public boolean isFilteringEnabled() {
        return enabled;
    }

    public String describe(Context context) {
        if (enabled) {
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < filters.size(); i++) {
                Filter filter = filters.get(i);
                if (filter.getType().isVisible()) {
                    result.append(filter.describe(context))
                            .append(", ");
                }
            }
            // Drops the trailing ", " after the last visible filter. With visible filters A and B
            // the text goes from "A, B, " to "A, B"; with none visible the result stays empty.
            if (result.length() > 2)
                result.replace(result.length() - 2, result.length(), "");

            return result.toString();
        } else {
            // A disabled setup shows the localized "off" label, while describeEn returns an empty
            // string instead.
            return context.getString(StringIds.off);
        }
    }

    public String describeEn() {
        if (!enabled) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            if (filter.getType().isVisible()) {
                result.append(filter.describeEn())
                        .append(", ");
            }
        }
        if (result.length() > 2)
            result.replace(result.length() - 2, result.length(), "");

        return result.toString();
    }

    public FilterSettings getFilterSettings() {
        return filterSettings;
    }

    public void setFilterSettings(FilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        // The settings are written even when filtering is off, so they survive a round trip
        // through the JSON constructor.
        if (filterSettings != null)
            out.put(KEY_FILTER_SETTINGS, filterSettings.toJson());
        if (enabled) {
            JSONArray array = new JSONArray();
            for (Filter filter : filters) {
                array.put(filter.toJson());
            }
            out.put(KEY_FILTERS, array);
        }
        return out;
    }
}
