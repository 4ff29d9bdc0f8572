/*
 * Contract for objects that report whether filtering is on, describe it as text, and serialize to
 * JSON.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public interface Filterable {
    boolean isFilteringEnabled();

    String describe(Context context);

    String describeEn();

    JSONObject toJson() throws JSONException;
}
