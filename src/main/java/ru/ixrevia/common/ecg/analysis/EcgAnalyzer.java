/*
 * Collects raw samples through pushSample and wave annotations through feed. Once the buffer holds
 * twice the segment length, it turns the pending annotations into timed Peak points and files them
 * per WaveType as onsets, peaks and offsets. Annotation positions arrive counted back from the
 * newest sample and are converted to indices from the buffer front. timeCursor holds the absolute
 * time of that front and advances as consumed samples are discarded after each analysis. Queries
 * such as getHeartRateAt, buildResult and isRegular build RRSeries and other features from the
 * stored points over a time window. feed must follow the pushSample calls its annotations refer
 * to, since positions are resolved against the buffer size at that moment.
 */
package ru.ixrevia.common.ecg.analysis;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;
import ru.ixrevia.common.ecg.wavelet.Event;
import ru.ixrevia.common.ecg.wavelet.Extremum;
import ru.ixrevia.common.ecg.wavelet.RunSummary;
import ru.ixrevia.common.ecg.wavelet.SampleBuffer;

/**
 * 
 * Buffers ECG samples with their wave annotations and derives
 * heart rate and RR interval measures from them.
 *
 */
public class EcgAnalyzer {
    /**
     * Raw sample store; queued annotation indices and amplitudes resolve against its current
     * contents, and analyzeBuffer discards from its front.
     */
    SampleBuffer buffer;
    /**
     * Annotations awaiting analysis, with positions already converted to indices from the buffer
     * front; cleared after each analysis and by reset.
     */
    private ArrayList<Event> pendingAnnotations;
    /**
     * One entry per analysis, holding the isoline average and four times the largest deviation
     * from it.
     */
    private ArrayList<Sample> samples;
    /**
     * Groups archived when their tracker raised its anomaly flag.
     */
    private ArrayList<QrsFeatureTracker> groups;
    /**
     * Previous beat times stored by recordRR and read by getRRMillisBetween.
     */
    private ArrayList<Double> rrIntervals;
    private RrIntervalTracker meanTracker;
    /**
     * Tracker that receives each annotation level and time; advanceGroup replaces it when it flags
     * an anomaly or becomes invalid.
     */
    private QrsFeatureTracker currentGroup;
    /**
     * Points in absolute seconds per WaveType; one annotation can be filed under several types,
     * e.g. a QRS onset ends PQ_INT and starts QT_INT.
     */
    private HashMap<WaveType, ArrayList<Peak>> onsets;
    private HashMap<WaveType, ArrayList<Peak>> offsets;
    private HashMap<WaveType, ArrayList<Peak>> peaks;
    /**
     * Per analysis, the timeCursor value and the buffer length in seconds at that moment.
     */
    private ArrayList<Pair<Double, Double>> boundaries;
    private int sampleRate; 
    /**
     * Buffer size that triggers analysis in feed, set to twice segmentSamples.
     */
    private int analysisThreshold; 
    private int segmentSamples;
    private double resetTime;
    private double heartRate;
    /**
     * Buffer index of the last R peak seen by updateHeartRate; each discard shifts it down so it
     * keeps pointing at the same sample.
     */
    private long lastPeakPos;
    private boolean analyzed;
    /**
     * Absolute time in seconds of buffer index 0.
     */
    private double timeCursor = 0;
    /**
     * Samples to drop from the buffer front at the next analysis, summed over feed calls.
     */
    int pendingCount = 0;
    /**
     * Product of segmentSamples and sampleRate; getHeartRate divides it by 1000 to get its window.
     */
    long windowLength;

    public EcgAnalyzer(int segmentSec, int nAnnSec, int nLeadsCount, int sampleRate) {
        this.sampleRate = sampleRate;
        this.segmentSamples = segmentSec * nLeadsCount;
        this.resetTime = 0;
        this.heartRate = 0.0;
        this.lastPeakPos = 0L;
        this.analyzed = false;
        // Capacity leaves nAnnSec * nLeadsCount samples beyond the threshold; e.g. segmentSec
        // 2500, nAnnSec 250 and one lead give a threshold of 5000 and a capacity of 5250.
        this.buffer = new SampleBuffer(this.segmentSamples * 2 + nAnnSec * nLeadsCount);
        this.analysisThreshold = this.segmentSamples * 2;
        this.pendingAnnotations = new ArrayList<Event>();
        this.samples = new ArrayList<Sample>();
        this.groups = new ArrayList<QrsFeatureTracker>();
        this.rrIntervals = new ArrayList<Double>();
        this.meanTracker = new RrIntervalTracker();
        this.currentGroup = new QrsFeatureTracker();
        this.onsets = new HashMap<WaveType, ArrayList<Peak>>();
        this.offsets = new HashMap<WaveType, ArrayList<Peak>>();
        this.peaks = new HashMap<WaveType, ArrayList<Peak>>();
        this.boundaries = new ArrayList<Pair<Double, Double>>();
        this.windowLength = this.segmentSamples * this.sampleRate;
    }
    
    private void addBoundary(double start, double end) {
        this.boundaries.add(new Pair<Double, Double>(start, end));
    }

    private void addSample(double t, double v) {
        this.samples.add(new Sample(t, v));
    }

    /**
     * Appends p to the offset list for type, creating the list on first use; addOnset and addPeak
     * do the same for their maps.
     */
    private void addOffset(final WaveType type, final Peak p) {
        if (this.offsets.get(type) == null) {
            final ArrayList<Peak> offsetList = new ArrayList<Peak>();
            offsetList.add(p);
            this.offsets.put(type, offsetList);
        }
        else {
            final ArrayList<Peak> offsetList = this.offsets.get(type);
            offsetList.add(p);
        }
    }

    private void addOnset(final WaveType type, final Peak p) {
        if (this.onsets.get(type) == null) {
            final ArrayList<Peak> onsetList = new ArrayList<Peak>();
            onsetList.add(p);
            this.onsets.put(type, onsetList);
        }
        else {
            final ArrayList<Peak> onsetList = this.onsets.get(type);
            onsetList.add(p);
        }
    }

    private void addPeak(final WaveType type, final Peak p) {
        if (this.peaks.get(type) == null) {
            final ArrayList<Peak> peaksList = new ArrayList<Peak>();
            peaksList.add(p);
            this.peaks.put(type, peaksList);
        }
        else {
            final ArrayList<Peak> peaksList = this.peaks.get(type);
            peaksList.add(p);
        }
    }

    /**
     * Turns the pending annotations into Peaks, then drops the consumed samples and shifts time
     * and indices to match. The isoline estimate and the Peak amplitudes must be read before
     * discardFirst, because the queued indices refer to the buffer as it stood when they were
     * queued.
     */
    private void analyzeBuffer() {
        // A zero rate would divide every time conversion by zero, so nothing is analyzed and the
        // pending state stays.
        if (this.sampleRate == 0) {
            return;
        }
        final Extremum extreme1 = new Extremum(0.0);
        final Extremum extreme2 = new Extremum(0.0);
        // The isoline level goes to extreme1 and four times the widest deviation to extreme2; both
        // are attached to every Peak of this batch.
        this.estimateIsoline(extreme1, extreme2);
        this.addSample(extreme1.getValue(), extreme2.getValue());
        for (int i = 0; i < this.pendingAnnotations.size(); ++i) {
            final Event annotation = this.pendingAnnotations.get(i);
            final Peak p = new Peak();
            // Absolute time: e.g. timeCursor 40.0, index 500 and rate 250 give 42.0 s.
            p.time = this.timeCursor + annotation.position / (double)this.sampleRate;
            p.amplitude = this.buffer.samples[annotation.position];
            p.secondaryValue = extreme1.getValue();
            p.tertiaryValue = extreme2.getValue();
            if (annotation.level == EcgAnnotation.QRS_ONSET) {
                // RR bookkeeping runs on each QRS onset, before the group update and the switch.
                this.recordRR(p.time);
            }
            this.advanceGroup(annotation.level, p.time);
            // Each annotation closes the waves it ends and opens the waves it starts, so the
            // feature classes can later pair the onset and offset lists of a type.
            switch (annotation.level) {
            	// P-wave onset
            	case PWAVE_ONSET:
            		this.addOnset(WaveType.P_WAVE, p);
	                this.addOnset(WaveType.PQ_INT, p);
            		break;
        		// P-wave peak
	            case PWAVE_PEAK:
	                this.addPeak(WaveType.P_WAVE, p);
	                break;
	            // P-wave offset
	            case PWAVE_OFFSET:
	                this.addOnset(WaveType.PQ_SEGM, p);
	                this.addOffset(WaveType.P_WAVE, p);
	                break;
	            // QRS onset
	            case QRS_ONSET:
	                this.addOnset(WaveType.Q_WAVE, p);
	                this.addOffset(WaveType.PQ_INT, p);
	                this.addOnset(WaveType.QT_INT, p);
	                this.addOffset(WaveType.PQ_SEGM, p);
	                this.addOnset(WaveType.QRS_COMP, p);
            		break;
            	// Q-peak	
            	case QPEAK_BIG:
            	case QPEAK_SMALL:
	                this.addPeak(WaveType.Q_WAVE, p);
	                this.addOnset(WaveType.R_WAVE, p);
            		break;
            	// R-peak	
            	case RPEAK_SMALL:
            	case RPEAK_BIG:
	                this.addOffset(WaveType.Q_WAVE, p);
	                this.addPeak(WaveType.R_WAVE, p);
	                this.addPeak(WaveType.RR_INT, p);
	                this.addOnset(WaveType.S_WAVE, p);
	                this.addPeak(WaveType.QRS_COMP, p);
            		break;
            	// S-peak	
            	case SPEAK_BIG:
            	case SPEAK_SMALL:
	                this.addOffset(WaveType.R_WAVE, p);
	                this.addPeak(WaveType.S_WAVE, p);
            		break;
            	// QRS offset
	            case QRS_OFFSET:
	                this.addOnset(WaveType.ST_SEGM, p);
	                this.addOffset(WaveType.S_WAVE, p);
	                this.addOnset(WaveType.ST_INT, p);
	                this.addOffset(WaveType.QRS_COMP, p);
            		break;
            	// T-wave onset
	            case TWAVE_ONSET:
	                this.addOnset(WaveType.T_WAVE, p);
	                this.addOffset(WaveType.ST_SEGM, p);
            		break;
            	// T-wave peak
	            case TWAVE_PEAK:
	                this.addPeak(WaveType.T_WAVE, p);
	                break;
        		// T-wave offset
	            case TWAVE_OFFSET:
	                this.addOffset(WaveType.T_WAVE, p);
	                this.addOffset(WaveType.ST_INT, p);
	                this.addOffset(WaveType.QT_INT, p);
	                break;
	            default:
	                break;
            }
        }
        // After the batch, the current group receives ECTOPIC at time 0.0, which may archive or
        // restart it through advanceGroup.
        this.advanceGroup(EcgAnnotation.ECTOPIC, 0.0);
        // The cursor advances by the pendingCount samples that are dropped from the front.
        final double offset = this.buffer.size() / (double)this.sampleRate;
        // The second value is the buffer length in seconds, not an end time.
        this.addBoundary(this.timeCursor, offset);
        this.timeCursor += this.pendingCount / (double)this.sampleRate;
        this.buffer.discardFirst(this.pendingCount);
        // Keeps lastPeakPos relative to the new front; e.g. 4800 becomes 4300 after dropping 500.
        this.lastPeakPos -= this.pendingCount;
        this.pendingCount = 0;
        this.pendingAnnotations.clear();
        this.analyzed = true;
    }

    /**
     * Reads the tracker's previous beat time before addBeat replaces it. It stores that time, not
     * a gap, only when a prior beat existed (above 0) and the tracker reports regular after this
     * beat.
     */
    private void recordRR(final double t) {
        final double prev = this.meanTracker.lastBeatTime;
        this.meanTracker.addBeat(t);
        if (this.meanTracker.regular && prev > 0.0) {
            this.rrIntervals.add(prev);
        }
    }

    /**
     * An anomaly archives the current group and starts a new one with the same point. An invalid
     * group is restarted with the point, and becomes an empty tracker when even the fresh one
     * rejects it, so that point is dropped.
     */
    private void advanceGroup(final EcgAnnotation level, final double t) {
        this.currentGroup.addFeaturePoint(level, t);
        if (this.currentGroup.anomaly) {
            this.groups.add(this.currentGroup);
            (this.currentGroup = new QrsFeatureTracker()).addFeaturePoint(level, t);
        }
        if (this.currentGroup.invalid) {
            (this.currentGroup = new QrsFeatureTracker()).addFeaturePoint(level, t);
            if (this.currentGroup.invalid) {
                this.currentGroup = new QrsFeatureTracker();
            }
        }
    }

    /**
     * Derives a rate from the R peaks in this batch by comparing each peak's index from the buffer
     * front with the previous peak's. feed calls it before queuing the annotations, with no sample
     * pushed in between, so both conversions use the same buffer size.
     */
    private void updateHeartRate(final ArrayList<Event> newAnnotations) {
        if (newAnnotations.isEmpty()) {
            return;
        }
        long gapSum = 0L;
        int beatCount = 0;
        for (int i = 0; i < newAnnotations.size(); ++i) {
            if (newAnnotations.get(i).level == EcgAnnotation.RPEAK_SMALL
                || newAnnotations.get(i).level == EcgAnnotation.RPEAK_BIG) {
                final long pos = this.buffer.size() - newAnnotations.get(i).position - 1;
                gapSum += pos - this.lastPeakPos;
                ++beatCount;
                this.lastPeakPos = pos;
            }
        }
        if (beatCount != 0) {
            // e.g. rate 250 and two beats with 400 samples in total give 60*2*250/400 = 75. A zero
            // gapSum yields infinity and a negative sum a negative value; the 40 to 200 check
            // rejects both and keeps the old rate.
            final double candidate = 60.0 * beatCount * this.sampleRate / gapSum;
            if (candidate > 40.0 && candidate < 200.0) {
                this.heartRate = candidate;
            }
        }
    }
    
    /**
     * The window ends at timeCursor. While timeCursor is below duration the start is not positive,
     * and RRSeries then uses all RR points.
     */
    private EcgFeature latestFeature(WaveType waveType, double duration) {
        return this.buildFeature(waveType, this.timeCursor - duration, this.timeCursor);
    }
    
    /**
     * Builds the feature for a wave type over startTime to endTime, handing over the stored lists
     * themselves. Returns null when the result holds no data or the type has no branch (OTHER,
     * U_WAVE, TP_INT). RRSeries sorts the list it receives, so the stored RR_INT list is reordered
     * in place.
     */
    private EcgFeature buildFeature(WaveType waveType, double startTime, double endTime) {
        EcgFeature feature = null;
        switch (waveType) {
            case P_WAVE:
            case Q_WAVE:
            case R_WAVE:
            case S_WAVE:
            case T_WAVE:
            case QRS_COMP:
                // Missing map entries are passed on as null.
                ArrayList<Peak> onsetList = null;
                ArrayList<Peak> offsetList = null;
                ArrayList<Peak> peakList = null;
                if (this.onsets.containsKey(waveType)) {
                    onsetList = this.onsets.get(waveType);
                }
                if (this.offsets.containsKey(waveType)) {
                    offsetList = this.offsets.get(waveType);
                }
                if (this.peaks.containsKey(waveType)) {
                    peakList = this.peaks.get(waveType);
                }
                final ClassifiedPeakSeries compositeFeature = new ClassifiedPeakSeries(waveType, onsetList, offsetList, peakList, startTime, endTime);
                if (!compositeFeature.hasNoData()) {
                    feature = compositeFeature;
                    break;
                }
                break;
            case RR_INT:
                ArrayList<Peak> rrPeakList = null;
                if (this.peaks.containsKey(waveType)) {
                    rrPeakList = this.peaks.get(waveType);
                }
                final RRSeries intervalFeature = new RRSeries(waveType, rrPeakList, startTime, endTime);
                if (!intervalFeature.hasNoPeaks()) {
                    feature = intervalFeature;
                    break;
                }
                break;
            case PQ_SEGM:
            case ST_SEGM:
            case PQ_INT:
            case ST_INT:
            case QT_INT:
                ArrayList<Peak> leftPeakList = null;
                ArrayList<Peak> rightPeakList = null;
                if (this.onsets.containsKey(waveType)) {
                    leftPeakList = this.onsets.get(waveType);
                }
                if (this.offsets.containsKey(waveType)) {
                    rightPeakList = this.offsets.get(waveType);
                }
                final QrsPairMatcher segmentFeature = new QrsPairMatcher(waveType, leftPeakList, rightPeakList, startTime, endTime);
                if (!segmentFeature.hasNoData()) {
                    feature = segmentFeature;
                    break;
                }
                break;
            default:
                break;
        }
        return feature;
    }

    /**
     * Estimates the baseline from the T-wave offsets and P-wave onsets of the pending batch, timed
     * relative to the buffer front rather than absolutely. out1 gets the average midpoint from
     * QrsPairMatcher. out2 gets four times the larger distance from it to the highest or lowest
     * point, e.g. average 0.1, highest 0.3 and lowest -0.05 give 4 × 0.2 = 0.8.
     */
    private void estimateIsoline(final Extremum out1, final Extremum out2) {
        final ArrayList<Peak> tEndPeaks = new ArrayList<Peak>();
        final ArrayList<Peak> pStartPeaks = new ArrayList<Peak>();
        for (int i = 0; i < this.pendingAnnotations.size(); ++i) {
            final Event annotation = this.pendingAnnotations.get(i);
            if (annotation.level == EcgAnnotation.TWAVE_OFFSET) {
                final Peak peak = new Peak();
                peak.time = annotation.position / (double)this.sampleRate;
                peak.amplitude = this.buffer.samples[annotation.position];
                tEndPeaks.add(peak);
            }
            if (annotation.level == EcgAnnotation.PWAVE_ONSET) {
                final Peak peak = new Peak();
                peak.time = annotation.position / (double)this.sampleRate;
                peak.amplitude = this.buffer.samples[annotation.position];
                pStartPeaks.add(peak);
            }
        }
        final QrsPairMatcher isoline = new QrsPairMatcher(WaveType.TP_INT, tEndPeaks, pStartPeaks, -1.0, -1.0);
        final double average = isoline.averageMidpoint();
        out1.setValue(average);
        final double amplitude = Math.max(isoline.highestPeak().amplitude - average, average - isoline.lowestPeak().amplitude);
        out2.setValue(4.0 * amplitude);
    }

    private boolean hasNoMarkers() {
        return this.onsets.isEmpty() && this.peaks.isEmpty() && this.offsets.isEmpty();
    }

    /**
     * Clears all state except the time cursor and the last onset, offset and peak of each wave
     * type, so a wave opened before the reset can still be closed by later points. Does nothing
     * when no markers exist.
     */
    private void resetKeepingMarkers() {
        if (this.hasNoMarkers()) {
            return;
        }
        final ArrayList<Pair<WaveType, Peak>> onsetBackup = new ArrayList<Pair<WaveType, Peak>>();
        final ArrayList<Pair<WaveType, Peak>> offsetBackup = new ArrayList<Pair<WaveType, Peak>>();
        final ArrayList<Pair<WaveType, Peak>> peakBackup = new ArrayList<Pair<WaveType, Peak>>();
        for (final WaveType type : this.onsets.keySet()) {
            final ArrayList<Peak> onsetList = this.onsets.get(type);
            if (!onsetList.isEmpty()) {
                onsetBackup.add(new Pair<WaveType, Peak>(type, onsetList.get(onsetList.size() - 1)));
            }
        }
        for (final WaveType type : this.offsets.keySet()) {
            final ArrayList<Peak> offsetList = this.offsets.get(type);
            if (!offsetList.isEmpty()) {
                offsetBackup.add(new Pair<WaveType, Peak>(type, offsetList.get(offsetList.size() - 1)));
            }
        }
        for (final WaveType type : this.peaks.keySet()) {
            final ArrayList<Peak> peakList = this.peaks.get(type);
            if (!peakList.isEmpty()) {
                peakBackup.add(new Pair<WaveType, Peak>(type, peakList.get(peakList.size() - 1)));
            }
        }
        // reset zeroes the cursor, so it is saved and restored around the call.
        final double cursor = this.timeCursor;
        this.reset();
        this.timeCursor = cursor;
        for (int i = 0; i < onsetBackup.size(); ++i) {
            this.addOnset(onsetBackup.get(i).first, onsetBackup.get(i).second);
        }
        for (int i = 0; i < offsetBackup.size(); ++i) {
            this.addOffset(offsetBackup.get(i).first, offsetBackup.get(i).second);
        }
        for (int i = 0; i < peakBackup.size(); ++i) {
            this.addPeak(peakBackup.get(i).first, peakBackup.get(i).second);
        }
    }

    /**
     * Negative times are ignored; a value of 0 disables the pending reset in feed.
     */
    public void setResetTime(final double t) {
        if (t >= 0.0) {
            this.resetTime = t;
        }
    }

    /**
     * e.g. windowLength 10000 gives a 10.0 s window ending at timeCursor.
     */
    public double getHeartRate() {
    	return getHeartRateAt(windowLength / 1000.0);
    }

    /**
     * Returns beats per minute from the mean RR gap in the last duration seconds, e.g. 0.8 s gives
     * 75. Returns -1.0 when no RR points fall in the window or no gap is short enough to average.
     */
    public double getHeartRateAt(final double duration) {
    	final RRSeries rrFeature = (RRSeries)latestFeature(WaveType.RR_INT, duration);
    	if (rrFeature != null) {
	    	final double averageRR = rrFeature.averageRR();
	    	if (Math.abs(averageRR) != 0.0) {
	    		return 60.0 / averageRR;
	    	}
    	}
    	
        return -1.0;
    }

    /**
     * Clears buffers, points, groups and trackers and sets the cursor to 0; pendingCount and
     * resetTime keep their values.
     */
    public void reset() {
        this.onsets.clear();
        this.peaks.clear();
        this.offsets.clear();
        this.boundaries.clear();
        this.samples.clear();
        this.buffer.clear();
        this.pendingAnnotations.clear();
        this.groups.clear();
        this.rrIntervals.clear();
        this.timeCursor = 0.0;
        this.heartRate = 0;
        this.lastPeakPos = 0L;
        this.currentGroup = new QrsFeatureTracker();
        this.meanTracker = new RrIntervalTracker();
    }

    /**
     * Feed new annotations for heart rate calculations, and possibly
     * trigger analysis if necessary.
     *
     * @param newAnnotations New annotations, positioned back from the newest buffered sample
     * @param consumed Number of samples to drop from the buffer after the next analysis
     * @return True if new results are available
     */
    public boolean feed(final ArrayList<Event> newAnnotations, int consumed) {
        // The rate update comes first and uses buffer positions before anything is queued or
        // discarded.
        this.updateHeartRate(newAnnotations);
        this.pendingCount += consumed;
        // The reset fires once the end of the next segment would pass resetTime, e.g. cursor 50 s
        // and segmentSamples 2500 at rate 250 give 60 > 55. resetTime then returns to 0, so the
        // reset fires once per setResetTime call.
        if (Math.abs(this.resetTime) > 0.0 && this.timeCursor + this.segmentSamples / (double)this.sampleRate > this.resetTime) {
            this.resetKeepingMarkers();
            this.resetTime = 0.0;
        }
        for (int i = 0; i < newAnnotations.size(); ++i) {
            // Position counts back from the newest sample; with 5000 samples buffered, position 0
            // becomes index 4999.
            final int pos = this.buffer.size() - newAnnotations.get(i).position - 1;
            this.pendingAnnotations.add(new Event(pos, newAnnotations.get(i).level));
        }
        // Returns true only when this call ran an analysis.
        if (this.buffer.size() >= this.analysisThreshold) {
        	final long startTime = System.currentTimeMillis();
        	final int size = buffer.size();
        	final int annotations = pendingAnnotations.size();
            this.analyzeBuffer();
            final long endTime = System.currentTimeMillis();
            Log.d("analize", String.format("analyzed buffer size: %d, features: %d, in %d ms", size, annotations, endTime - startTime));
            return true;
        }
        return false;
    }
    
    /**
     * Clears the analyzed flag, which analyzeBuffer sets again.
     */
    public void pushSample(double value) {
    	this.buffer.add(value);
    	this.analyzed = false;
    }
    

    /**
     * Selects stored beat times within the inclusive range and gives each one in milliseconds, as
     * buildResult gives the range. An entry of 8 s gives 8000.
     */
    public ArrayList<Long> getRRMillisBetween(final double startTime, final double endTime) {
        final ArrayList<Long> gaps = new ArrayList<Long>();
        for (int i = 0; i < this.rrIntervals.size(); ++i) {
            if (this.rrIntervals.get(i) >= startTime && this.rrIntervals.get(i) <= endTime) {
                // The cast truncates: 0.8125 s gives 812.
                gaps.add((long)(this.rrIntervals.get(i) * 1000));
            }
        }
        return gaps;
    }
    
    public SampleBuffer getBuffer() {
    	return buffer;
    }
    
    public int getSampleCount() { 
    	return buffer.size();
    }
    
    public int getAnalysisThreshold() {
    	return this.analysisThreshold;
    }
    
    /**
     * Start and end are truncated to whole milliseconds for RunSummary; rrFeature is null when no
     * RR points lie in the range.
     */
    public RunSummary buildResult(double startTime, double endTime) {
    	final RRSeries rrFeature = (RRSeries)this.buildFeature(WaveType.RR_INT, startTime, endTime);
    	final ArrayList<Long> rrMillis = getRRMillisBetween(startTime, endTime);
    	final RunSummary res = new RunSummary((int)(startTime * 1000), (int)(endTime * 1000), rrFeature, rrMillis);
    	res.regular = isRegular(startTime, endTime);
    	return res;
    	
    }
    
    /**
     * Builds its own RRSeries over the range; returns false when no RR points are in it.
     */
    public boolean isRegular(final double startTime, final double endTime) {
    	final RRSeries rrFeature = (RRSeries)this.buildFeature(WaveType.RR_INT, startTime, endTime);
        return rrFeature != null && rrFeature.isRegular();
    }
    
    /**
     * Negative times are ignored.
     */
    public void setTimeCursor(double time) {
    	if (time >= 0) {
    		timeCursor = time;
    	}
    }
}
