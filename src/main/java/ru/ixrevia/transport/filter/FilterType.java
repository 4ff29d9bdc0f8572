package ru.ixrevia.transport.filter;

import android.content.Context;

import app.dongle.StringIds;

/**
 * The constant names are stored in JSON ("t"), so they must not change.
 */
public enum FilterType {
    Lpf(StringIds.filterLPF, "LPF"),
    Hpf(StringIds.filterHPF, "HPF"),
    Median(StringIds.filterMedian, "Median"),
    Rejection(StringIds.filterRJ, "RJ");

    private final int labelId;
    private final String labelEn;

    FilterType(int labelId, String labelEn) {
        this.labelId = labelId;
        this.labelEn = labelEn;
    }

    /**
     * Every type is shown in descriptions.
     */
    public boolean isVisible() {
        return true;
    }

    public String getLabel(Context context) {
        return context.getString(labelId);
    }

    /**
     * English label, the same in every locale.
     */
    public String getLabel() {
        return labelEn;
    }
}
