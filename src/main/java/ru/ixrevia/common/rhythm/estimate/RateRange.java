/*
 * Holds beat-interval bounds; the default of 200 to 2000 equals the trackers' initial limits.
 */
package ru.ixrevia.common.rhythm.estimate;

public class RateRange {
    public final int min;
    public final int max;

    public RateRange() {
        min = 200;
        max = 2000;
    }

    public RateRange(int lowBound, int highBound) {
        this.min = lowBound;
        this.max = highBound;
    }
}
