package ru.ixrevia.transport.filter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter of a FilterInfo: its type, a localised and an English description, and its JSON
 * form (read back by FrequencyFilter.fromJsonArray).
 */
public interface Filter {
    FilterType getType();

    String describe(Context context);

    String describeEn();

    JSONObject toJson() throws JSONException;
}
