/*
 * Computes a histogram-based index from beat intervals in milliseconds. addBeat filters each
 * interval through a trend band and a three-sample confirmation window before storing it in a
 * SampleBuffer. Two cursors on that buffer track roughly the last 300 seconds and the last 20
 * samples, and the short window's mean recentres the band. currentRate evaluates the whole buffer;
 * smoothedRate evaluates the long window and caches its result until the dirty flag is set.
 */
package ru.ixrevia.common.rhythm.estimate;

import java.util.Arrays;

public class HeartRateEstimator {

	/**
	 * Both cursors are registered on the buffer in the constructor, before any add, because add
	 * updates every registered cursor.
	 */
	SampleBuffer buffer = new SampleBuffer();
	/**
	 * Set once the long window holds more than 30 s of intervals, or by currentRate, so that
	 * smoothedRate recomputes.
	 */
	boolean dirty = false;
	double cachedRate = 0;

	public HeartRateEstimator(boolean primary ) {
		this.primary = primary;
	  longWindow = new SampleBuffer.BufferCursor(buffer);
	  shortWindow = new SampleBuffer.BufferCursor(buffer);
	  buffer.setCursors(new SampleBuffer.BufferCursor[] {longWindow, shortWindow });

	}

	   /**
	    * Scratch arrays reused by buildHistogram and grown on demand: bucket counts, and for each
	    * sample the bucket it fell into.
	    */
	   int[] histogram = new int[30];
	    int[] bucketIndex = new int[60*2];

	    double maxValue;

		double minValue;
	    ModeEstimate mode = new ModeEstimate();

	    /**
	     * For example, 100 samples with 40 in a modal bucket averaging 800 ms and a 600 ms range
	     * give 100 × 0.4 / (2 × 0.8 × 0.6) ≈ 41.7.
	     */
	    private double calculateRate(int start, int end) {
	        computeMinMax(buffer, start, end);

	        buildHistogram(buffer, start, end);

	        // This is the number of samples in the range, not a time.
	        double timeSec = (end - start);
	        double rangeMagnitude = maxValue - minValue;
	        // A range under 1 ms is raised to 1 so the divisor is never zero.
	        if (rangeMagnitude < 1) {
	            rangeMagnitude = 1 ;
	        }
	        rangeMagnitude /=  1000;
	        return 100 * (mode.sampleCount /timeSec) / (2 *
	                mode.meanAmplitude
	                * rangeMagnitude);
	    }

	    private void buildHistogram(SampleBuffer buffer, int start, int end) {
	        // Buckets are 50 ms wide and centred on multiples of 50 because samples are rounded;
	        // 790 and 810 both land in bucket 16.
	        final int HISTOGRAM_QUANTUM = 50;
	        final int STALLS_LIMIT = 512;
	        int _head = start;

	        // The count reaches one past the largest sample's bucket; a maximum of 2000 gives 42
	        // buckets, with bucket 40 the highest used.
	        int stalls = (int) (2 + maxValue / HISTOGRAM_QUANTUM);
	        if (stalls > STALLS_LIMIT) {
	            stalls = STALLS_LIMIT;
	        }
	        // An array that is already large enough is only cleared; otherwise a new zeroed array
	        // replaces it.
	        if (stalls < histogram.length) {
	            Arrays.fill(histogram, 0);
	        } else {
	            histogram = new int[stalls];
	        }
	        // bucketIndex is indexed from 0 for the sample at start, so it needs end − start
	        // slots.
	        if (bucketIndex.length < end - start) {
	            bucketIndex = new int[ (end - start) * 2];
	        }
	        for (int i = _head; i < end; i++) {
	            double sample = buffer.samples[i];

	            int bucket = (int) Math.round(sample / (double) HISTOGRAM_QUANTUM);
	            if ( bucket < histogram.length) {
	                histogram[bucket]++;
	                bucketIndex[i - start] =  bucket;
	            }
	        }

	        // cnt is the height of the tallest bucket, and several buckets can tie at that height.
	        int cnt = 0;
	        for (int i = 0; i < stalls; i++) {
	            if (cnt < histogram[i]) {
	                cnt = histogram[i];
	            }
	        }

	        // sum up the samples of every most populated bucket
	        double sum = 0;
	        int msize = 0;
	        for (int i = 0; i < stalls; i++) {
	            if (histogram[i] == cnt) {
	                msize++;

					for (int j = 0; j < end - start; j++) {
						if (bucketIndex[j] ==  i ) {
	                        sum += buffer.samples[j + start];
	                    }
	                }
	            }
	        }
	        // With ties, the samples of every tied bucket are counted. Two buckets of 12 give
	        // sampleCount 24, and meanAmplitude is the mean of those 24 samples converted to
	        // seconds.
	        mode.sampleCount = cnt * msize;
	        mode.meanAmplitude = sum / mode.sampleCount / 1000;
	    }

	private int minInterval = 200;
	private int maxInterval = 2000;
	boolean primary;
	final SampleBuffer.BufferCursor longWindow;
	final SampleBuffer.BufferCursor shortWindow;

	/**
	 * Out-of-band intervals collect here and are stored only as a run of three, each within 20% of
	 * the run's average.
	 */
	SampleWindow intervalWindow =  new SampleWindow(3, 0.2);
	TrendBand bandFilter = new TrendBand(0.2);

	public synchronized void addBeat(int currentInterval, int timestamp) {
		if (currentInterval < minInterval || currentInterval > maxInterval) {
			return;
		}
		
		// An in-band interval is stored at once and discards any partial run.
		if (bandFilter.isInBand( currentInterval)) {
			bandFilter.update( currentInterval);
			buffer.add( currentInterval);
			intervalWindow.reset();
		} else {
			// A value far from the current run is dropped.
			if(!intervalWindow.isWithinBounds( currentInterval)) {
				return;
			}
			intervalWindow.add( currentInterval);
			
			if ( intervalWindow.isFull() ) {
				for(int i = 0; i < intervalWindow.samples.length; i++) {
					buffer.add( intervalWindow.samples[i]);
				}	
				intervalWindow.reset();
			}
		}

		if (longWindow.windowSum >  30 * 1000) {
			dirty = true;
		}
		// Drops the oldest samples from the long window until it covers at most 300 s; advance
		// returns false at the end of the buffer.
		while (longWindow.windowSum > 300 * 1000) {
			if (!longWindow.advance()) {
				break;
			}
		}

		while(buffer.size - shortWindow.index > 20) {
			shortWindow.advance();
		}
		
		// Only a primary estimator trims its buffer, from over 600 s down to about 300 s; a
		// non-primary one keeps every sample.
		if (primary && buffer.sum > 600 * 1000) {
			buffer.trimTo( 300000);
		}

		
	
		double currentRate = shortWindow.average();
		// An empty short window gives a non-finite mean, so the window is rebuilt over the last 20
		// samples.
		if (Double.isNaN(currentRate) || Double.isInfinite(currentRate)) {
			shortWindow.setWindow(20);
			currentRate = shortWindow.average();
		}

	
		// Recentres the band at ±20% around the recent mean interval, replacing the
		// single-interval update made above.
		bandFilter.update(currentRate);
	}

	/**
	 * Uses every buffered sample and sets dirty, so the next smoothedRate call recomputes.
	 */
	public synchronized double currentRate() {
		if (buffer.size  == 0) {
			return 0;
		} else {
			double rr = calculateRate(0,  buffer.size);

			dirty = true;
			return rr;
		}
	}

	public void setRange(RateRange rateRange) {
		minInterval = rateRange.min;
		maxInterval = rateRange.max;
	}

	/**
	 * Writes the shared minValue and maxValue fields that buildHistogram and calculateRate read
	 * next.
	 */
	void computeMinMax(SampleBuffer buffer, int from, int to) {
	    minValue = Double.MAX_VALUE;
	    maxValue = 0;
	    for (int i = from; i < to; i++) {
	        double sample = buffer.samples[i];

	        if (sample > maxValue) {
	            maxValue = sample;
	        }
	        if (sample < minValue) {
	            minValue = sample;
	        }
	    }

	}

	/**
	 * Recomputes from the long window's start only when dirty and floors the result at 30; until
	 * then it returns the initial 0.
	 */
	public  synchronized double smoothedRate() {
		if (dirty) {
			double x = calculateRate( longWindow.index, buffer.size);
			
			if (x < 30) {
				x = 30;
			}
			cachedRate = x;
			dirty = false;
		}
		return cachedRate;
	}

	/**
	 * Returns the sum of the buffered intervals in ms, not the number of samples.
	 */
	public int bufferSize() {
		return buffer.scanTotal();
	}

}
