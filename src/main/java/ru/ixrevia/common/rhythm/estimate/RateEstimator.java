/*
 * Turns timestamps of one peak type into intervals and feeds three consumers: a
 * BeatIntervalTracker, a primary HeartRateEstimator, and an optional secondary estimator created
 * by startSecondary. buildSnapshot uses the secondary estimate once it holds more than two minutes
 * of intervals. Before that, it uses the secondary estimate only while it stays within 20% of the
 * primary smoothed rate.
 */
package ru.ixrevia.common.rhythm.estimate;

public class RateEstimator {
	private final BeatIntervalTracker inv = new BeatIntervalTracker();
	private final HeartRateEstimator estimator = new HeartRateEstimator(true);
	volatile HeartRateEstimator hrv;
	private long lastTime;
	private int beatCount;
	private int count;
	EstimateSnapshot est = new EstimateSnapshot();
	

	public void onBeat(long timestamp) {
		// the first beats only set the reference time
		if (beatCount < 5) {
			lastTime = timestamp;
			beatCount++;
			return;
		}
		int interval = (int) (timestamp - lastTime);
		lastTime = timestamp;
		inv.addBeat(interval, (int) lastTime);
		estimator.addBeat(interval, (int) lastTime);
		// The volatile field is read once, so a concurrent clearSecondary cannot null it between
		// the check and the call.
		HeartRateEstimator hrv = this.hrv;
		if (hrv != null) {
			hrv.addBeat(interval, (int) lastTime);
		}
		// Counts only beats that produced an interval; startSecondary resets the count.
		count++;
	}
	public void fillSnapshot() {
		est.intervalRate = inv.computeRate();
		est.estimatedRate = estimator.smoothedRate();
		est.timestamp = lastTime;
	}

	public void setRange(RateRange rateRange) {
        inv.setRange( rateRange);
        estimator.setRange(rateRange);
	}


    public int getCount() {
        return count;
    }

    public EstimateSnapshot buildSnapshot() {
        EstimateSnapshot st = new EstimateSnapshot();

        HeartRateEstimator hrv = this.hrv;
        double hrvr = (hrv == null) ? 0: hrv.currentRate();
        double smoothed = estimator.smoothedRate();
        if (hrvr > 0 && hrv != null) {
            // The threshold is compared with summed intervals in ms, so it means two minutes of
            // data.
            if (hrv.bufferSize() > 2 * 60 * 1000) {
                st.estimatedRate = hrvr;
            } else if (hrvr > smoothed * 1.2 || hrvr < smoothed * 0.8) {
                st.estimatedRate = smoothed;
            } else {
                st.estimatedRate = hrvr;
            }
        } else {
            st.estimatedRate = smoothed;
        }
        st.intervalRate = inv.computeRate();

        return st;
    }


    public void clearSecondary() {
        this.hrv = null;
                }

    public void startSecondary() {
        hrv = new HeartRateEstimator(false);
        count = 0;
    }
}
