/*
 * Keeps the last five accepted beat intervals in a ring and turns them into beats per minute.
 * Intervals outside the allowed range are dropped. An interval that differs by more than 30% from
 * the slot at head is held as a candidate; once three candidates arrive in a row, all three are
 * pushed together. computeRate empties the ring after five seconds without an accepted beat and
 * reports 0 until all five slots are filled.
 */
package ru.ixrevia.common.rhythm.estimate;

import java.util.Arrays;

public class BeatIntervalTracker {

    public BeatIntervalTracker() {
    }

    int[] intervals = new int[5];
    int[] candidates = new int[3];
    int head;
    int filled;
    private int minInterval = 200;
    private int maxInterval = 2000;

    int pending;
    long lastBeatTime;

    void push(int i) {
        // head always points at the next slot to write; once the ring is full, that slot holds the
        // oldest interval.
        intervals[head++] = i;
        if (head == intervals.length) {
            head = 0;
        }
        if (filled < intervals.length) {
            filled++;
        }
    }

    public void addBeat(int currentInterval, int timestamp) {
        if (currentInterval < minInterval || currentInterval > maxInterval) {
            return;
        }
        if (filled > 0) {
            // With 800 stored at head, a new 1100 gives 300 / 1100 ≈ 0.27 and is accepted, while
            // 1200 gives 0.33 and is held.
            double varianceFactor = Math.abs(intervals[head] - currentInterval) / ((double) currentInterval);
            if (varianceFactor > 0.3f) {
                // outlying intervals are only accepted once enough of them arrive in a row
                candidates[pending++] = currentInterval;
                if (pending >= candidates.length) {
                    for (int i = 0; i < pending; i++) {
                        push(candidates[i]);
                    }
                    pending = 0;
                    lastBeatTime = System.currentTimeMillis();
                }

                return;
            }
        }
        // An accepted interval discards any partial run of candidates.
        pending = 0;
        push(currentInterval);
        lastBeatTime = System.currentTimeMillis();
    }

    public void setRange(RateRange rateRange) {
        minInterval = rateRange.min;
        maxInterval = rateRange.max;
    }

    public double computeRate() {
        if (System.currentTimeMillis() - lastBeatTime > 5000) {
            head = 0;
            filled = 0;
            Arrays.fill(intervals, 0);
        }

        if (filled < intervals.length) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < filled; i++) {
            sum += intervals[i];
        }
        // Five intervals summing 4000 ms give 60000 × 5 / 4000 = 75.
        return 60000 * filled / (double) sum;
    }
}
