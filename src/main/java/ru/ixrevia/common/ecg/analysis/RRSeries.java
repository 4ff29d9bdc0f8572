/*
 * Holds the R peak points of a time window and measures the gaps between consecutive ones. The
 * constructor sorts and trims the input and counts gaps above WaveScales.ordinalScale for the wave
 * type. averageRR, getLongestRR and getShortestRR use gaps below that limit, and isRegular
 * compares the extremes with the mean.
 */
package ru.ixrevia.common.ecg.analysis;

import java.util.ArrayList;
import java.util.Collections;

public class RRSeries extends EcgFeature {
    protected ArrayList<Peak> peaks;
    /**
     * Number of gaps above the ordinal scale, e.g. over 2.5 s for RR_INT.
     */
    protected Integer irregularCount;

    public RRSeries(WaveType waveType, final ArrayList<Peak> points, double startTime, double endTime) {
        super(waveType);
        this.irregularCount = 0;
        this.peaks = new ArrayList<Peak>();
        if (points != null && !points.isEmpty()) {
            // Sorts the caller's list in place.
            Collections.sort(points, new PeakComparator());
            // Without a positive, increasing window, the input list itself is kept rather than a
            // copy.
            if (!(startTime > 0.0 && endTime > 0.0 && endTime > startTime)) {
                this.peaks = points;
            } else {
                // Keeps the points from the first one at or after startTime through the last one
                // at or before endTime, e.g. times 1, 2, 3, 4 and a 1.5 to 3.5 window give 2 and
                // 3. When no point is in range, peaks stays empty.
                int startIdx = -1;
                int endIdx = -1;
                for (int i = 0; i < points.size(); ++i) {
                    if (points.get(i).time >= startTime) {
                        startIdx = i;
                        break;
                    }
                }
                for (int i = points.size() - 1; i >= 0; --i) {
                    if (points.get(i).time <= endTime) {
                        endIdx = i;
                        break;
                    }
                }
                for (int i = startIdx; i >= 0 && i < endIdx && i < points.size(); ++i) {
                    this.peaks.add(points.get(i));
                }
                if (startIdx >= 0 && startIdx <= endIdx && endIdx < points.size()) {
                    this.peaks.add(points.get(endIdx));
                }
            }
            this.irregularCount = 0;
            for (int i = 0; i < this.peaks.size() - 1; ++i) {
                if (this.peaks.get(i + 1).time - this.peaks.get(i).time > WaveScales.ordinalScale(this.waveType)) {
                    ++this.irregularCount;
                }
            }
        }
    }
    
    /**
     * Averages the gaps shorter than the ordinal scale, e.g. times 0, 0.8, 1.6, 5.0 give
     * (0.8+0.8)/2 = 0.8 with 3.4 skipped. Returns 0.0 with fewer than two points or no usable gap;
     * a gap exactly at the scale is neither averaged nor counted as irregular.
     */
    public double averageRR() {
        if (this.peaks.size() <= 1) {
            return 0.0;
        }
        double rrSum = 0.0;
        int rrCount = 0;
        for (int i = 0; i < this.peaks.size() - 1; ++i) {
            if (this.peaks.get(i + 1).time - this.peaks.get(i).time < WaveScales.ordinalScale(this.waveType)) {
                rrSum += this.peaks.get(i + 1).time - this.peaks.get(i).time;
                ++rrCount;
            }
        }
        if (rrCount > 0) {
            return rrSum / rrCount;
        }
        return 0.0;
    }
    
    public boolean hasNoPeaks() {
        return this.peaks.isEmpty();
    }
    
    /**
     * True when the shortest or the longest gap lies within 15 % of the mean, e.g. a mean of 0.8
     * allows 0.68 to 0.92. False when the mean is 0.
     */
    public boolean isRegular() {
        double averageRR = this.averageRR();
        if (Math.abs(averageRR) != 0.0) {
            final double shortestRR = this.getShortestRR().length;
            final double longestRR = this.getLongestRR().length;
            final double d = 0.15 * averageRR;
            if (Math.abs(shortestRR - averageRR) <= Math.abs(d) || Math.abs(longestRR - averageRR) <= Math.abs(d)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns zeros with fewer than two points. time is the start of the gap, and only a later gap
     * below the ordinal scale can replace the first gap.
     */
    public Interval getLongestRR() {
        final Interval longestRR = new Interval();
        if (this.peaks.size() <= 1) {
            return longestRR;
        }
        longestRR.time = this.peaks.get(0).time;
        longestRR.length = this.peaks.get(1).time - this.peaks.get(0).time;
        for (int i = 0; i < this.peaks.size() - 1; ++i) {
            if (this.peaks.get(i + 1).time - this.peaks.get(i).time > longestRR.length && this.peaks.get(i + 1).time - this.peaks.get(i).time < WaveScales.ordinalScale(this.waveType)) {
                longestRR.time = this.peaks.get(i).time;
                longestRR.length = this.peaks.get(i + 1).time - this.peaks.get(i).time;
            }
        }
        return longestRR;
    }
    
    /**
     * Mirrors getLongestRR, keeping the smallest gap below the scale.
     */
    public Interval getShortestRR() {
        final Interval shortestRR = new Interval();
        if (this.peaks.size() <= 1) {
            return shortestRR;
        }
        shortestRR.time = this.peaks.get(0).time;
        shortestRR.length = this.peaks.get(1).time - this.peaks.get(0).time;
        for (int i = 0; i < this.peaks.size() - 1; ++i) {
            if (this.peaks.get(i + 1).time - this.peaks.get(i).time < shortestRR.length && this.peaks.get(i + 1).time - this.peaks.get(i).time < WaveScales.ordinalScale(this.waveType)) {
                shortestRR.time = this.peaks.get(i).time;
                shortestRR.length = this.peaks.get(i + 1).time - this.peaks.get(i).time;
            }
        }
        return shortestRR;
    }
}
