/*
 * Keeps a band from (1 − width) to (1 + width) times the last value. While last is 0, every value
 * counts as in band; with width 0.2 and last 800, the band is 640 to 960.
 */
package ru.ixrevia.common.rhythm.estimate;

public class TrendBand {
    final double lowerFactor;
    double lower;
    double upper;
    double last = 0;
    final double upperFactor;

    public TrendBand(double bandWidth) {
        this.upperFactor = 1 + bandWidth;
        this.lowerFactor =  1- bandWidth;
    }

    public boolean isInBand(double value) {
        return last == 0 || (value >= lower && value <= upper);
    }

    public void update(double value) {
        last = value;
        upper = last * upperFactor;
        lower =  last * lowerFactor;
    }
}
