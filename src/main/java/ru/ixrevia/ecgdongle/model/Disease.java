/*
 * Lists the conditions a patient can report. Each one has a fixed string key used in JSON and in
 * preferences, plus a string resource for display. getKey and toJsonArray turn constants into
 * keys, while fromKey and parseDiseases turn keys back, so an array written by toJsonArray parses
 * back to the same set.
 */
package ru.ixrevia.ecgdongle.model;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ixrevia.petnet.R;

public enum Disease {
    MyocardialInfarction,
    HeartDisease,
    CongestiveHeartFailure,
    EssentialHypertension,
    SaccharineDiabetes;

    public String getKey() {
        switch (this) {
            case MyocardialInfarction:
                return "myocardial_infarction";
            case HeartDisease:
                return "heart_disease";
            case CongestiveHeartFailure:
                return "congestive_heart_failure";
            case EssentialHypertension:
                return "essential_hypertension";
            case SaccharineDiabetes:
                return "saccharine_diabetes";
        }
        // The five cases cover every constant, so this line is reached only if a constant is added
        // without a case.
        throw new UnsupportedOperationException("disease not implemented: " + name());
    }

    public int getNameRes() {
        switch (this) {
            case MyocardialInfarction:
                return R.string.myocardial_infarction;
            case HeartDisease:
                return R.string.heart_disease;
            case CongestiveHeartFailure:
                return R.string.congestive_heart_failure;
            case EssentialHypertension:
                return R.string.essential_hypertension;
            case SaccharineDiabetes:
                return R.string.saccharine_diabetes;
        }
        throw new UnsupportedOperationException("disease not implemented: " + name());
    }

    /**
     * Null or unknown keys are skipped and duplicates collapse into one set entry. A JSONException
     * stops the loop, and the diseases parsed so far are still returned. A null array throws a
     * NullPointerException.
     */
    public static EnumSet<Disease> parseDiseases(JSONArray diseases) {
        EnumSet<Disease> result = EnumSet.noneOf(Disease.class);
        try {
            for (int i = 0; i < diseases.length(); i++) {
                final Disease disease = fromKey(diseases.getString(i));
                if (disease != null) {
                    result.add(disease);
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive against the getKey strings. Unlike valueOf, an unknown
     * key returns null instead of throwing.
     */
    public static Disease fromKey(final String key) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "myocardial_infarction":
                return MyocardialInfarction;
            case "heart_disease":
                return HeartDisease;
            case "congestive_heart_failure":
                return CongestiveHeartFailure;
            case "essential_hypertension":
                return EssentialHypertension;
            case "saccharine_diabetes":
                return SaccharineDiabetes;
            default:
                return null;
        }
    }

    /**
     * Keys follow the iteration order of items; for an EnumSet that is declaration order, so
     * {HeartDisease, MyocardialInfarction} becomes ["myocardial_infarction","heart_disease"].
     */
    public static JSONArray toJsonArray(Iterable<Disease> items) {
        final JSONArray result = new JSONArray();
        for (final Disease item : items) {
            result.put(item.getKey());
        }
        return result;
    }
}
