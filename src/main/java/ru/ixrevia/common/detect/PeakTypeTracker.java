/*
 * Chooses whether detected complexes are treated as R or S peaks, from the latest frame and a
 * five-frame history. recordEvent flags R or S annotations for the current frame, nextFrame stores
 * the flags in a ring and clears them, and classify reads both.
 */
package ru.ixrevia.common.detect;

import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;
import ru.ixrevia.common.ecg.wavelet.RsPeakType;

public class PeakTypeTracker {
    private final boolean[] recentRPeaks = new boolean[5];
    private final boolean[] recentSPeaks = new boolean[5];

    private int index;
    private boolean rPeakSeen = false;
    private boolean sPeakSeen = false;

    public void recordEvent(EcgAnnotation event) {
        switch (event) {
            case RPEAK_BIG:
            case RPEAK_SMALL:
                this.rPeakSeen = true;
                break;
            case SPEAK_BIG:
            case SPEAK_SMALL:
                this.sPeakSeen = true;
                break;
            default:
                break;
        }
    }

    public RsPeakType classify() {
        if (this.rPeakSeen) {
            return RsPeakType.R_PEAKS;
        }
        
        int recentSCount = this.sPeakSeen ? 1 : 0;
        int recentRCount = 0;

        for (int i = 0; i < 5; i++) {
            if (this.recentRPeaks[i]) {
                recentRCount++;
            }
            if (this.recentSPeaks[i]) {
                recentSCount++;
            }
        }

        // S wins only with fewer than 2 R frames in the ring and at least 2 S frames counting the
        // current one. For example, S in two ring slots and no R gives S_PEAKS. An R in the
        // current frame has already returned R.
        if (recentRCount < 2 && recentSCount >= 2) {
            return RsPeakType.S_PEAKS;
        }

        return RsPeakType.R_PEAKS;
    }

    public void nextFrame() {
        this.recentRPeaks[this.index] = this.rPeakSeen;
        this.recentSPeaks[this.index] = this.sPeakSeen;
        if (++this.index == 5) {
            this.index = 0;
        }
        this.sPeakSeen = false;
        this.rPeakSeen = false;
    }
}
