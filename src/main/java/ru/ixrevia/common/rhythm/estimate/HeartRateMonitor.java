/*
 * Routes ECG peak annotations to two RateEstimator instances, one for R peaks and one for S peaks.
 * currentEstimate uses R unless S-peak mode was set since the last reset, in which case the
 * estimator with more counted beats wins. takeSnapshot follows the current peak mode. reset starts
 * new secondary estimators, and clearEstimates drops them.
 */
package ru.ixrevia.common.rhythm.estimate;

import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;
import ru.ixrevia.common.ecg.wavelet.RsPeakType;

public class HeartRateMonitor {

    private final RateEstimator S = new RateEstimator();
    private final RateEstimator R = new RateEstimator();
    private boolean pref;
    private RsPeakType mode = RsPeakType.R_PEAKS;

    public void onPeak(EcgAnnotation x, long timestamp) {
        // Other annotation kinds are ignored.
        switch (x) {
            case RPEAK_BIG:
            case RPEAK_SMALL:
                R.onBeat(timestamp);
                break;
            case SPEAK_BIG:
            case SPEAK_SMALL:
                S.onBeat(timestamp);
                break;
        }
    }

    public void setRange(RateRange rateRange) {
        this.S.setRange( rateRange );
        this.R.setRange( rateRange );
    }

    public EstimateSnapshot currentEstimate() {
        if (pref) {
            int rcnt = R.getCount(), scnt = S.getCount();
            // Ties go to R; with R at 40 beats and S at 41, S is used.
            return (scnt > rcnt ? S : R).buildSnapshot();
        } else {
            return  R.buildSnapshot();
        }

    }

    public EstimateSnapshot takeSnapshot() {
        switch (mode) {
            case S_PEAKS:
                S.fillSnapshot();
                // Returns the estimator's own snapshot object, which the next fillSnapshot call
                // overwrites in place.
                return S.est;
            default:
                R.fillSnapshot();
                return R.est;
        }
    }

    public void clearEstimates() {
        this.S.clearSecondary();
        this.R.clearSecondary();
    }

    public void reset() {
        pref = false;
        this.S.startSecondary();
        this.R.startSecondary();
    }

    /**
     * Switching back to R_PEAKS leaves pref set; only reset clears it.
     */
    public void setPeakMode(RsPeakType r_peaks) {
        this.mode = r_peaks;
        if (r_peaks == RsPeakType.S_PEAKS) {
            pref = true;
        }
    }

}
