package ru.ixrevia.common.storage.pdfexport;

/**
 * Quality of the PDF cardiogram: how many samples are averaged into one drawn point. The order
 * follows R.array.quality (the spinner position indexes values()) and the ordinal is saved in
 * preferences, so it must not change.
 */
public enum ExportSettings {
    QualityFull(1),
    QualityDecimateMed(2),
    QualityDecimateLow(4);

    private final int decimation;

    ExportSettings(int decimation) {
        this.decimation = decimation;
    }

    /**
     * Samples per drawn point (and per layout unit of CardiogramConfig); 1 draws every sample.
     */
    public int getDecimation() {
        return decimation;
    }

    /**
     * The next lower quality, or null below the lowest.
     */
    public ExportSettings lower() {
        int next = ordinal() + 1;
        return next < values().length ? values()[next] : null;
    }
}
