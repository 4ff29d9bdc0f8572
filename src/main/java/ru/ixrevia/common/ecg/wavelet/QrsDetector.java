/*
 * Finds ECG landmarks in a signal of fixed length sampled at a fixed rate. detectIntervals copies
 * the input into the shared work buffer and smooths it. It then band-pass filters it through a
 * wavelet decomposition, zeroes weak stretches, and splits what remains into intervals of activity
 * separated by silent gaps, recording dropped boundaries in excludedPeaks. buildSegments is then
 * called with those interval rows: it searches each gap between intervals for two biphasic
 * complexes with a continuous wavelet, picks up to three extrema inside each interval on a
 * conditioned copy, and merges everything into one ordered table of rows holding position, code
 * and a third column. Both calls overwrite workBuffer and the result fields they own.
 */
package ru.ixrevia.common.ecg.wavelet;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.log;
import static java.lang.Math.min;
import static java.lang.Math.pow;

import java.util.ArrayList;

/**
 * Buffers are sized once from signalLength, so each instance serves signals of just that length;
 * the two constructors differ only in the suppression threshold.
 */
public class QrsDetector {

    /**
     * Base of the geometric band widths in prepareSignal: level L gets about DTI * rate / DTI^L
     * coefficients.
     */
    private static final double DTI = 1.9;
    private static final double PMA = 0.10000000149011612;
    private static final double IMA = 0.10000000149011612;

    /**
     * Scratch copy of the signal: detectIntervals filters it in place, and buildSegments
     * overwrites it with its own data before picking extrema, so its contents reflect only the
     * latest call.
     */
    private final double[] workBuffer;

    /**
     * Row count buildSegments computed for its last table, stored even when that call then returns
     * null.
     */
    private int outputLength;

    public int getOutputLength() {
        return outputLength;
    }

    public int getIntervalCount() {
        return intervalCount;
    }

    /**
     * Last merged table built by buildSegments, reallocated on each call that gets past the size
     * check.
     */
    private int[][] outputSegments;

    /**
     * Interval table from detectIntervals: intervalCount pairs of rows, start boundary then end
     * boundary, each row holding position, a code and -1.
     */
    private int[][] intervals;
    private int intervalCount;

    /**
     * Largest magnitude a 0.12 s stretch may reach and still be zeroed by suppressSmallPeaks; 0.1
     * unless the three-argument constructor sets it.
     */
    private double threshold = 0.1;

    private final int signalLength;
    private final double sampleRate;

    /**
     * Start boundaries that detectIntervals dropped because activity ran on past the window, added
     * in increasing position; buildSegments uses them to leave gaps empty and to emit rows with
     * code 0x0e.
     */
    private ArrayList<Integer> excludedPeaks;

    /**
     * Conditions a copy of the data before buildSegments picks extrema inside intervals; its
     * results are used only when solve returns true.
     */
    private final PaddedSignal conditioner;
    /**
     * Pool of continuous wavelets; each acquire in this class is followed by a release in the same
     * pass once the transform output has been read.
     */
    private final WaveletPool waveletTransform;
    /**
     * Lifting decomposition used for band-pass filtering; prepareSignal resets it after each use
     * so the next call starts from a fresh input.
     */
    private final LiftingTransform decomposer;

    /**
     * Tunable limits; detectIntervals may rewrite maxHeartRate, which also changes the heart-rate
     * test in buildSegments.
     */
    private DetectorConfig config;

    /**
     * Uses the default suppression threshold of 0.1; signalLength fixes the size of every buffer
     * and the number of samples each call reads.
     */
    public QrsDetector(int signalLength, double sampleRate) {
        this.signalLength = signalLength;
        this.sampleRate = sampleRate;
        this.excludedPeaks = new ArrayList<>();
        this.config = new DetectorConfig();

        this.workBuffer = new double[signalLength];
        this.conditioner = new PaddedSignal(signalLength, sampleRate);
        this.waveletTransform = new WaveletPool(sampleRate);
        this.decomposer = new LiftingTransform(signalLength);
    }

    /**
     * Signal preprocessing: CWT smoothing + bandpass filtering.
     * Applies Gaussian wavelet smoothing, then filters the signal
     * through a wavelet decomposition.
     */
    private boolean prepareSignal(double[] data, double rate) {
        // Scale of the smoothing Gaussian wavelet, 13.0 by default.
        double gaussScale = config.gainScale;

        // Apply Gaussian CWT to smooth the signal
        ContinuousWavelet gaussianWavelet = waveletTransform.acquire(signalLength, ContinuousWavelet.WaveletType.GAUS1, 0.0);
        double[] smoothed = gaussianWavelet.transform(data, gaussScale, true, 0.0, 0.0, 0);

        // Write the smoothed samples back over data so the decomposition below filters the
        // smoothed signal, then return the wavelet to the pool.
        System.arraycopy(smoothed, 0, data, 0, signalLength);
        waveletTransform.release(gaussianWavelet);

        // Band-pass filter via wavelet decomposition
        if (!decomposer.setInput(1, data)) {
            return false;
        }
        double dtt = rate / 23.0;
        // Depth grows with the sample rate: at 500 Hz, 500 / 23 is about 21.7, log2 of that is
        // about 4.44, the ceiling is 5, and minus 2 gives level 3.
        int decompositionLevel = (int) (ceil(log(dtt) / log(2)) - 2);
        decomposer.inverse(decompositionLevel);

        // Each entry is passed to the denoiser with its band and then added to currentOffset to
        // reach the next band.
        int[] packetOffsets = decomposer.computeIndices(decompositionLevel, signalLength);
        IntHolder approxBegin = new IntHolder(0);
        IntHolder approxEnd = new IntHolder(0);

        decomposer.computeSplit(decompositionLevel, signalLength, approxBegin, approxEnd);

        // Zero out approximate coefficients and denoise details
        double[] approximateCoeffs = decomposer.getCoefficients();
        double[] detailCoeffs = decomposer.getCoefficients();

        // The band walk begins signalLength - approxBegin into the coefficient array and moves
        // forward one band per level, deepest level first.
        int currentOffset = signalLength - approxBegin.getValue();
        for (int level = decompositionLevel; level > 0; level--) {
            // Width shrinks by the factor DTI per level: at 500 Hz level 3 gives 950 / 6.859 =
            // 138, level 2 gives 263 and level 1 gives 500.
            int bandWidth = (int) (DTI * rate / pow(DTI, level));
            int packetIdx = decompositionLevel - level;
            Denoiser.denoise(detailCoeffs, packetOffsets[packetIdx], bandWidth, 0, false, currentOffset);
            currentOffset += packetOffsets[packetIdx];
        }
        // Zeroing the first approxEnd coefficients removes that band from the reconstruction
        // below.
        for (int i = 0; i < approxEnd.getValue(); i++) {
            approximateCoeffs[i] = 0.0;
        }

        // Reconstruct filtered signal
        decomposer.forward(decompositionLevel);
        // Reconstructed samples fill the first getLength() positions of data.
        System.arraycopy(approximateCoeffs, 0, data, 0, decomposer.getLength());

        // paddingStart works out to decomposer.getLength(): with signalLength 5000 and length 4096
        // it is 5000 - 904 = 4096, so the tail past the reconstruction is zeroed.
        int paddingStart = signalLength - (signalLength - decomposer.getLength());
        for (int i = paddingStart; i < signalLength; i++) {
            data[i] = 0.0;
        }

        // Reset before returning so the next prepareSignal call can set a new input.
        decomposer.reset();
        return true;
    }

    /**
     * Finds the maximum and the minimum of [offset, offset + peakWindow) when they
     * differ from both edge samples and reach the threshold.
     *
     * @param data       input signal array
     * @param peakWindow size of search window
     * @param negIdx     receives the offset of the maximum (-1 if not found)
     * @param posIdx     receives the offset of the minimum (-1 if not found)
     * @param threshold  minimum absolute value for valid peaks
     * @param offset     starting index in signal
     */
    private void locatePeakPair(double[] data, int peakWindow, IntHolder negIdx, IntHolder posIdx, double threshold, int offset) {

        Extremum minimum = new Extremum(0.0);
        Extremum maximum = new Extremum(0.0);

        Denoiser.minMax(data, peakWindow, minimum, maximum, offset);

        double neVal = minimum.getValue();
        double peVal = maximum.getValue();
        negIdx.setValue(-1);
        posIdx.setValue(-1);

        // Scan for the maximum
        if (peVal >= 0) {
            // An extremum equal to either edge sample may keep rising or falling outside the
            // window, so it is not taken as a peak.
            if (peVal != data[offset] && peVal != data[peakWindow + offset - 1]) {
                if (!(peVal < threshold)) {
                    // Edges are skipped and the first inner sample equal to the extreme wins, so
                    // ties go to the earliest one.
                    for (int i = offset + 1; i < peakWindow + offset - 1; i++) {
                        if (data[i] == peVal) {
                            negIdx.setValue(i - offset);
                            break;
                        }
                    }
                }
            }
        }

        // Scan for the minimum
        if (neVal <= 0) {
            if (neVal != data[offset] && neVal != data[peakWindow + offset - 1]) {
                // The threshold is compared with the magnitude, so a minimum of -0.2 passes a 0.17
                // threshold and -0.1 does not.
                if (!(-neVal < threshold)) {
                    for (int i = offset + 1; i < peakWindow + offset - 1; i++) {
                        if (data[i] == neVal) {
                            posIdx.setValue(i - offset);
                            break;
                        }
                    }
                }
            }
        }
    }

    // Offset of whichever extremum lies closer to the window centre, or -1
    private int findZeroCrossing(double[] data, int peakWindow, int offset) {
        Extremum minVal = new Extremum(0.0);
        Extremum maxVal = new Extremum(0.0);

        Denoiser.minMax(data, peakWindow, minVal, maxVal, offset);

        double minimum = minVal.getValue();
        double maximum = maxVal.getValue();
        int disminucion = -1;
        int aumento = -1;

        // Unlike the other finders, this one searches the edge samples too and takes the earliest
        // match of each extreme.
        for (int i = offset; i < offset + peakWindow; i++) {
            if (data[i] == maximum) {
                disminucion = i - offset;
                break;
            }
        }
        for (int i = offset; i < offset + peakWindow; i++) {
            if (data[i] == minimum) {
                aumento = i - offset;
                break;
            }
        }

        if (disminucion == -1 || aumento == -1) {
            return -1;
        }
        // Example: window 40, maximum at 18 and minimum at 25 are 2 and 5 from the centre 20, so
        // 18 is returned; equal distances return the minimum.
        if (abs(disminucion - peakWindow / 2) < abs(aumento - peakWindow / 2)) {
            return disminucion;
        } else {
            return aumento;
        }
    }

    // Offset of the inner minimum if it differs from the first sample by at least threshold, else -1
    private int findRisingPeak(double[] data, int peakWindow, double threshold, int offset) {

        Extremum minimum = new Extremum(0.0);
        Extremum maximum = new Extremum(0.0);

        Denoiser.minMax(data, peakWindow, minimum, maximum, offset);

        double neVal = minimum.getValue();
        double peVal = maximum.getValue();

        int aumento = -1;
        if (neVal <= 0) {
            if (neVal != data[offset] && neVal != data[peakWindow + offset - 1]) {
                // Depth is measured from the first sample, not from zero: a first sample of 0.02
                // and a minimum of -0.04 differ by 0.06, which passes a 0.05 threshold.
                if (!(abs(neVal - data[offset]) < threshold)) {
                    for (int i = offset + 1; i < peakWindow + offset - 1; i++) {
                        if (data[i] == neVal) {
                            aumento = i - offset;
                            break;
                        }
                    }
                }
            }
        }

        return aumento;
    }

    // Offset of the inner maximum if it differs from the first sample by at least threshold, else -1
    private int findFallingPeak(double[] data, int peakWindow, double threshold, int offset) {
        Extremum minimum = new Extremum(0.0);
        Extremum maximum = new Extremum(0.0);

        Denoiser.minMax(data, peakWindow, minimum, maximum, offset);

        double neVal = minimum.getValue();
        double peVal = maximum.getValue();

        int disminucion = -1;

        if (peVal >= 0) {
            if (peVal != data[offset] && peVal != data[peakWindow + offset - 1]) {
                // Height is measured from the first sample, so a maximum of 0.3 after a first
                // sample of 0.28 fails a 0.05 threshold.
                if (!(abs(peVal - data[offset]) < threshold)) {
                    for (int i = offset + 1; i < peakWindow + offset - 1; i++) {
                        if (data[i] == peVal) {
                            disminucion = i - offset;
                            break;
                        }
                    }
                }
            }
        }
        return disminucion;
    }

    // Offset of the inner minimum if it differs from the last sample by at least threshold, else -1
    private int findSecondaryPeak(double[] data, int peakWindow, double threshold, int offset) {

        Extremum minimum = new Extremum(0.0);
        Extremum maximum = new Extremum(0.0);

        Denoiser.minMax(data, peakWindow, minimum, maximum, offset);

        double neVal = minimum.getValue();
        double peVal = maximum.getValue();
        int disminucion = -1;

        if (neVal <= 0) {
            if (neVal != data[offset] && neVal != data[peakWindow + offset - 1]) {
                // Depth is taken against the last sample, so this accepts a trough that the window
                // climbs back out of by at least threshold.
                if (!(abs(neVal - data[peakWindow + offset - 1]) < threshold)) {
                    for (int i = offset + 1; i < peakWindow + offset - 1; i++) {
                        if (data[i] == neVal) {
                            disminucion = i - offset;
                            break;
                        }
                    }
                }
            }
        }

        return disminucion;
    }

    /**
     * Returns on the first sample in [startIdx, startIdx + length) that Double.compare finds
     * different from 0.0, so -0.0 and NaN count as signal; callers must keep the range inside
     * data.
     */
    private boolean hasSignal(double[] data, int length, int startIdx) {
        for (int i = startIdx; i < startIdx + length; i++) {
            if (Double.compare(data[i], 0.0) != 0) return true;
        }
        return false;
    }

    /**
     * From each non-zero sample it takes that sample and the next dim, 61 samples at 500 Hz and
     * 0.12 s; if none exceeds threshold in magnitude, the whole stretch is cleared.
     */
    private void suppressSmallPeaks(double[] data, int signalLength, double sampleRate, double searchDuration, double threshold) {
        int dim = (int) (sampleRate * searchDuration);
        double seg = 0;

        for (int i = 0; i < signalLength; i++) {
            if (Double.compare(data[i], 0.0) != 0) {
                seg = 0;
                for (int j = i; j < signalLength; j++) {
                    if (j <= i + dim) {
                        if (abs(data[j]) > seg) {
                            seg = abs(data[j]);
                        }
                    } else {
                        break;
                    }
                }
                if (seg <= threshold) {
                    for (int k = i; k < signalLength; k++) {
                        if (k <= i + dim) {
                            data[k] = 0;
                        } else {
                            break;
                        }
                    }
                }
                // Jumping to i + dim, followed by the loop's i++, resumes at the first sample
                // after the stretch whether or not it was cleared; min keeps the index inside the
                // array.
                i = min(signalLength - 1, i + dim);
            }
        }

    }

    /**
     * Takes the interval rows from detectIntervals and the number of intervals, with row 2i the
     * start and row 2i + 1 the end of interval i. Gaps are searched on data itself and intervals
     * on a conditioned copy, and the results are merged into outputSegments; returns null when the
     * table would be too small.
     */
    int[][] buildSegments(double[] data, int[][] selectedPeaks, int selectedPeakIndex) {

        ArrayList<Integer> prePeaks = new ArrayList<>();
        ArrayList<Integer> qrsPeaks = new ArrayList<>();

        int dim;
        ContinuousWavelet W;
        int seg;
        int abs_index = -1;
        int abs_index2 = -1;
        int qrsFound = 0;
        int preFound = 0;
        int preIndex = 0;

        // One pass per gap between the end of interval i and the start of interval i + 1. Each
        // pass appends exactly three entries to qrsPeaks and three to prePeaks, with zeros meaning
        // nothing was found, so gap i always sits at index 3i.
        for (int i = 0; i < selectedPeakIndex - 1; i++) {
            int startIdx = selectedPeaks[2 * i + 1][0];
            // endIdx holds the gap length in samples.
            int endIdx = selectedPeaks[2 * i + 2][0] - selectedPeaks[2 * i + 1][0];

            boolean isExcludedPeak = false;
            // preIndex skips excluded boundaries already matched by an earlier gap; a gap that
            // contains one is left empty.
            for (int j = preIndex; j < excludedPeaks.size(); j++) {
                if (excludedPeaks.get(j) > selectedPeaks[2 * i + 1][0] && excludedPeaks.get(j) < selectedPeaks[2 * i + 2][0]) {
                    prePeaks.add(0);
                    prePeaks.add(0);
                    prePeaks.add(0);

                    qrsPeaks.add(0);
                    qrsPeaks.add(0);
                    qrsPeaks.add(0);

                    preIndex++;
                    isExcludedPeak = true;
                    break;

                }
            }
            if (isExcludedPeak) continue;

            // Heart rate (beats per minute) from the distance between neighbouring intervals
            double T = 60.0 / ((double) (selectedPeaks[2 * i + 2][0] - selectedPeaks[2 * i][0]) / this.sampleRate);

            // The rate uses start-to-start distance: 400 samples at 500 Hz is 0.8 s, or 75 per
            // minute; with defaults only 40 to 180 is searched.
            if (T < config.minHeartRate ||
                    T > config.maxHeartRate - 20) {
                prePeaks.add(0);
                prePeaks.add(0);
                prePeaks.add(0);

                qrsPeaks.add(0);
                qrsPeaks.add(0);
                qrsPeaks.add(0);

                continue;
            }
            double upperBound = config.upperBound;
            // The window reaches upperBound seconds past the interval start: at 500 Hz with a
            // 50-sample interval, 240 - 50 = 190 samples, capped at the gap length.
            dim = (int) (sampleRate * upperBound - (double) (selectedPeaks[2 * i + 1][0] - selectedPeaks[2 * i][0]));
            if (dim > endIdx) {
                dim = endIdx;
            } else {
                dim = (int) (sampleRate * upperBound - (double) (selectedPeaks[2 * i + 1][0] - selectedPeaks[2 * i][0]) - 0.0);
            }

            // pulseType picks the wavelet shape; the scale comes from scaleFactor.
            if (config.pulseType == PulseType.BIPHASE) {
                W = waveletTransform.acquire(dim, ContinuousWavelet.WaveletType.GAUS, 0.0);
            } else {
                W = waveletTransform.acquire(dim, ContinuousWavelet.WaveletType.GAUS1, 0.0);
            }

            double[] inter_wv = W.transform(data, config.scaleFactor, true, 0.0, 0.0, startIdx + 0);

            Extremum maxVal = new Extremum(0.0);
            Extremum minVal = new Extremum(0.0);
            Denoiser.minMax(inter_wv, dim, maxVal, minVal, 0);

            double min = maxVal.getValue();
            double max = minVal.getValue();

            // No break, so each index ends at the last sample equal to its extreme; both indices
            // are declared outside the loop and change only on a match.
            for (int k = 0; k < dim; k++) {
                if (Double.compare(inter_wv[k], min) == 0) {
                    abs_index = startIdx + k + 0;
                }
                if (Double.compare(inter_wv[k], max) == 0) {
                    abs_index2 = startIdx + k + 0;
                }
            }

            // Order the pair by position so abs_index is the earlier extreme.
            if (abs_index > abs_index2) {
                int temp = abs_index;
                abs_index = abs_index2;
                abs_index2 = temp;
            }

            boolean signFlip;
            // A complex needs extremes of opposite sign with a crossing between them.
            if ((inter_wv[abs_index - startIdx - 0] < 0 && inter_wv[abs_index2 - startIdx - 0] > 0) ||
                    (inter_wv[abs_index - startIdx - 0] > 0 && inter_wv[abs_index2 - startIdx - 0] < 0))
                signFlip = true;
            else
                signFlip = false;

            // Accept only a span of at least 0.09 s (45 samples at 500 Hz) whose later extreme
            // lies lowerBound to upperBound seconds after the interval start, which is 105 to 240
            // samples with defaults.
            if (signFlip && ((abs_index2 - abs_index) >= 0.09 * sampleRate && ((abs_index2 - selectedPeaks[2 * i][0]) >= config.lowerBound * sampleRate
                    && (abs_index2 - selectedPeaks[2 * i][0]) <= config.upperBound * sampleRate)))
                signFlip = true;
            else
                signFlip = false;

            if (signFlip) {
                boolean isPositive = inter_wv[abs_index - startIdx - 0] > 0 ? true : false;
                int zeroIdx = -1;
                // The first sample between the extremes that leaves the starting sign marks the
                // crossing; zeroIdx stays -1 if none does.
                for (int j = abs_index - startIdx - 0; j < abs_index2 - startIdx - 0; j++) {
                    if ((isPositive && !(inter_wv[j] > 0)) || (!isPositive && !(inter_wv[j] < 0))) {
                        zeroIdx = j + startIdx + 0;
                        break;
                    }
                }
                int leftDiff = abs_index2 - zeroIdx;
                int rightDiff = zeroIdx - abs_index;
                // Symmetry test: extremes at 100 and 160 with the crossing at 120 give sides 20
                // and 40 and a ratio of 0.5, which passes the 0.4 limit.
                double ratio = (leftDiff < rightDiff) ? (double) leftDiff / (double) rightDiff : (double) rightDiff / (double) leftDiff;
                if (ratio < 0.4) {
                    qrsPeaks.add(0);
                    qrsPeaks.add(0);
                    qrsPeaks.add(0);

                    signFlip = false;
                } else {
                    // Refine zero-crossing position
                    int zeroWindow = abs_index2 - abs_index;
                    // Refine on the raw data: the extreme of the raw data nearer the span centre
                    // replaces the wavelet crossing only if it lies nearer the centre than that
                    // crossing.
                    int exactZero = findZeroCrossing(data, zeroWindow, abs_index);
                    if (exactZero != -1) {
                        exactZero += abs_index;
                        if (abs(exactZero - abs_index - zeroWindow / 2) < abs(rightDiff - zeroWindow / 2))
                            zeroIdx = exactZero;
                    }

                    qrsFound = qrsFound + 1;
                    qrsPeaks.add(abs_index);
                    qrsPeaks.add(zeroIdx);
                    qrsPeaks.add(abs_index2);
                }
            } else {
                qrsPeaks.add(0);
                qrsPeaks.add(0);
                qrsPeaks.add(0);
            }

            waveletTransform.release(W);
            // The second search targets the end of the gap, just before the next interval.
            dim = selectedPeaks[2 * i + 2][0] - selectedPeaks[2 * i + 1][0];

            // Limit the search window to maxSegmentRatio seconds before the next interval
            double posProp = sampleRate * config.maxSegmentRatio;
            // With defaults the window is at most 0.2 s, or 100 samples at 500 Hz.
            if (posProp < dim)
                dim = (int) (posProp);

            // Keep the window clear of the complex found above
            if (signFlip) {
                // Overlap with the accepted complex shrinks the window so it starts 0.04 s after
                // abs_index2: with the next start at 1000, dim 100 at 500 Hz and abs_index2 950,
                // dim drops by 70 to 30 and the window starts at 970.
                if (abs_index2 > selectedPeaks[2 * i + 2][0] - dim - (int) (sampleRate * 0.04))
                    dim -= abs_index2 - (selectedPeaks[2 * i + 2][0] - dim - (int) (0.04 * sampleRate));
            }
            // seg is the offset from the gap start to the window start, so the window ends exactly
            // at the next interval's start.
            seg = selectedPeaks[2 * i + 2][0] - selectedPeaks[2 * i + 1][0] - dim;

            // Windows of 0.03 s or less (15 samples at 500 Hz) are not searched; W was already
            // released above.
            if (dim <= sampleRate * 0.03) {
                prePeaks.add(0);
                prePeaks.add(0);
                prePeaks.add(0);

                continue;
            }
            W = waveletTransform.acquire(dim, ContinuousWavelet.WaveletType.GAUS1, 0.0);
            // Uses scaleLimit as the scale and the GAUS1 shape whatever pulseType is.
            double[] interR_wv = W.transform(data, config.scaleLimit, true, 0.0, 0.0, startIdx + seg);

            maxVal = new Extremum(0.0);
            minVal = new Extremum(0.0);
            Denoiser.minMax(interR_wv, dim, maxVal, minVal, 0);

            min = maxVal.getValue();
            max = minVal.getValue();
            int preStart = -1;
            int preEnd = -1;
            for (int j = 0; j < dim; j++) {
                if (interR_wv[j] == min) {
                    preStart = j + startIdx + seg;
                }
                if (interR_wv[j] == max) {
                    preEnd = j + startIdx + seg;
                }

            }
            if (preStart > preEnd) {
                int temp = preStart;
                preStart = preEnd;
                preEnd = temp;
            }
            if ((interR_wv[preStart - startIdx - seg] < 0 && interR_wv[preEnd - startIdx - seg] > 0)
                    || (interR_wv[preStart - startIdx - seg] > 0 && interR_wv[preEnd - startIdx - seg] < 0)) {
                signFlip = true;
            } else {
                signFlip = false;
            }

            // Accept spans of 0.03 to 0.15 s whose earlier extreme lies minSegmentRatio to
            // maxSegmentRatio seconds before the next interval, which is 35 to 100 samples at 500
            // Hz with defaults.
            if (signFlip && (preEnd - preStart >= 0.03 * sampleRate && preEnd - preStart <= 0.15 * sampleRate && selectedPeaks[2 * i + 2][0]
                    - preStart >= config.minSegmentRatio * sampleRate && selectedPeaks[2 * i + 2][0] - preStart <= config.maxSegmentRatio * sampleRate)) {
                signFlip = true;
            } else {
                signFlip = false;
            }
            if (signFlip) {
                boolean isPositive = interR_wv[preStart - startIdx - seg] > 0 ? true : false;
                int zeroIdx = -1;
                for (int j = preStart - startIdx - seg; j < preEnd - startIdx - seg; j++) {
                    if ((isPositive && !(interR_wv[j] > 0)) || (!isPositive && !(interR_wv[j] < 0))) {
                        zeroIdx = j + startIdx + seg;
                        break;
                    }
                }
                int leftDiff1 = preEnd - zeroIdx;
                int rightDiff1 = zeroIdx - preStart;
                // Same side-ratio test as for the complex above.
                double ratio = leftDiff1 < rightDiff1 ? leftDiff1 / (double) rightDiff1 : rightDiff1 / (double) leftDiff1;
                if (ratio < 0.4000000059604645) {
                    prePeaks.add(0);
                    prePeaks.add(0);
                    prePeaks.add(0);

                } else {
                    preFound = preFound + 1;
                    prePeaks.add(preStart);
                    prePeaks.add(zeroIdx);
                    prePeaks.add(preEnd);

                }
            } else {
                prePeaks.add(0);
                prePeaks.add(0);
                prePeaks.add(0);

            }
            waveletTransform.release(W);
        }

        // Three position slots per interval with a parallel list of codes; a zero position means
        // the slot is empty.
        ArrayList<Integer> pk = new ArrayList<>();
        ArrayList<Character> cpk = new ArrayList<>();
        for (int i = 0; i < selectedPeakIndex; i++) {
            for (int j = 0; j < 3; j++) {
                pk.add(0);
                cpk.add(' ');
            }
        }

        int qrs_index = 0;
        // Conditioning works on a copy in workBuffer, so data is not passed to it; if solve fails,
        // every slot stays empty.
        System.arraycopy(data, 0, workBuffer, 0, signalLength);
        conditioner.setSignal(workBuffer, true);
        if (conditioner.solve()) {
            IntHolder neIndex = new IntHolder(-1);
            IntHolder peIndex = new IntHolder(-1);
            for (int i = 0; i < selectedPeakIndex; i++) {
                int offset = selectedPeaks[2 * i][0];
                dim = selectedPeaks[2 * i + 1][0] - selectedPeaks[2 * i][0] + 1;
                // Searches the whole interval with both ends included, using lowThreshold;
                // abs_index receives the maximum and abs_index2 the minimum.
                locatePeakPair(this.workBuffer, dim, neIndex, peIndex, config.lowThreshold, offset);
                abs_index = neIndex.getValue();
                abs_index2 = peIndex.getValue();
                if (abs_index != -1) {
                    abs_index = abs_index + offset;
                }
                if (abs_index2 != -1) {
                    abs_index2 = abs_index2 + offset;
                }
                seg = -1;
                int m;
                if (abs_index != -1 && abs_index2 != -1) {
                    // Maximum first: look before it for a dip of at least 0.05 and put it in slot
                    // 0.
                    if (abs_index2 >= abs_index) {
                        dim = abs_index - offset + 1;
                        seg = findRisingPeak(workBuffer, dim, 0.05, offset);
                        if (seg != -1) {
                            seg = seg + offset;
                        }
                    } else {
                        // Minimum first and the maximum larger in magnitude: the minimum moves to
                        // slot 0 and slot 2 takes a trough after the maximum, or -1. If the
                        // minimum dominates, both stay as found.
                        if (workBuffer[abs_index] > -workBuffer[abs_index2]) {
                            dim = selectedPeaks[2 * i + 1][0] - abs_index + 1;
                            m = findSecondaryPeak(workBuffer, dim, 0.05, abs_index);
                            if (m != -1) {
                                m = m + abs_index;
                            }
                            seg = abs_index2;
                            abs_index2 = m;
                        }
                    }
                } else {
                    // Only the minimum was found: slot 1 takes a peak of at least 0.05 before it.
                    if (abs_index2 != -1) {
                        dim = abs_index2 - offset + 1;
                        abs_index = findFallingPeak(workBuffer, dim, 0.05, offset);
                        if (abs_index != -1) {
                            abs_index = abs_index + offset;
                        }
                    } else if (abs_index != -1) {
                        // Only the maximum was found: a dip before it goes to slot 0 and a trough
                        // after it goes to slot 2.
                        dim = abs_index - offset + 1;
                        abs_index2 = findRisingPeak(workBuffer, dim, 0.05, offset);
                        if (abs_index2 != -1) {
                            abs_index2 = abs_index2 + offset;
                        }
                        m = selectedPeaks[2 * i + 1][0] - abs_index + 1;
                        dim = findSecondaryPeak(workBuffer, m, 0.05, abs_index);
                        if (dim != -1) {
                            dim = dim + abs_index;
                        }
                        seg = abs_index2;
                        abs_index2 = dim;
                    }
                }
                // Nothing found: row 2i gets code 16, and the complexes in the gaps on either side
                // are discarded with their counters decremented.
                if (abs_index == -1 && abs_index2 == -1) {
                    selectedPeaks[2 * i][1] = 16;
                    if (i != 0 && prePeaks.get((i - 1) * 3) != 0) {
                        preFound = preFound - 1;
                        prePeaks.set((i - 1) * 3, 0);
                        prePeaks.set((i - 1) * 3 + 1, 0);
                        prePeaks.set((i - 1) * 3 + 2, 0);
                    }
                    if (i != selectedPeakIndex - 1 && qrsPeaks.get(i * 3) != 0) {
                        qrsFound = qrsFound - 1;
                        qrsPeaks.set(i * 3, 0);
                        qrsPeaks.set(i * 3 + 1, 0);
                        qrsPeaks.set(i * 3 + 2, 0);
                    }
                }
                if (seg != -1) {
                    qrs_index = qrs_index + 1;
                    pk.set(i * 3, seg);
                    // Each slot's code depends on whether the conditioned amplitude exceeds 0.5 in
                    // magnitude.
                    if (abs(workBuffer[seg]) > 0.5) {
                        cpk.set(i * 3, (char) 17);
                    } else {
                        cpk.set(i * 3, (char) 15);
                    }
                }
                if (abs_index != -1) {
                    qrs_index = qrs_index + 1;
                    pk.set(i * 3 + 1, abs_index);
                    if (abs(workBuffer[abs_index]) > 0.5) {
                        cpk.set(i * 3 + 1, '0');
                    } else {
                        cpk.set(i * 3 + 1, '/');
                    }
                }
                if (abs_index2 != -1) {
                    qrs_index = qrs_index + 1;
                    pk.set(i * 3 + 2, abs_index2);

                    if (abs(workBuffer[abs_index2]) > 0.5) {
                        cpk.set(i * 3 + 2, '2');
                    } else {
                        cpk.set(i * 3 + 2, '1');
                    }
                }
            }
        }

        // Exact row count: for 3 intervals with 2 complexes, 1 pre-complex, 5 filled slots and no
        // exclusions, it is 3 + 6 + 5 + 6 + 0 = 20.
        dim = preFound * 3 + selectedPeakIndex * 2 + qrs_index + qrsFound * 3 + excludedPeaks.size();
        outputLength = dim;
        // Returns null, leaving outputSegments as it was, unless the table would hold more rows
        // than there are intervals.
        if (dim > (selectedPeakIndex)) {
            outputSegments = new int[dim][3];
        } else {
            return null;
        }
        int n_QRS = 0;
        int init_QRS = 0;
        int preElements = 0;

        // Rows for each gap are written in this order: interval start, its filled slots, interval
        // end, the complex, the pre-complex, and, when both of those are empty, one excluded
        // boundary inside the gap.
        for (int i = 0; i < qrsPeaks.size(); i = i + 3) {
            outputSegments[n_QRS][0] = selectedPeaks[preElements][0];
            outputSegments[n_QRS][1] = selectedPeaks[preElements][1];
            outputSegments[n_QRS][2] = selectedPeaks[preElements][2];
            n_QRS = n_QRS + 1;
            preElements = preElements + 1;

            if (pk.get(i) != 0) {
                outputSegments[n_QRS][0] = pk.get(i);
                outputSegments[n_QRS][1] = (cpk.get(i));
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
            }
            if (pk.get(i + 1) != 0) {
                outputSegments[n_QRS][0] = pk.get(i + 1);
                outputSegments[n_QRS][1] = cpk.get(i + 1);
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
            }
            if (pk.get(i + 2) != 0) {
                outputSegments[n_QRS][0] = pk.get(i + 2);
                outputSegments[n_QRS][1] = (cpk.get(i + 2));
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
            }
            outputSegments[n_QRS][0] = selectedPeaks[preElements][0];
            outputSegments[n_QRS][1] = selectedPeaks[preElements][1];
            outputSegments[n_QRS][2] = selectedPeaks[preElements][2];
            n_QRS = n_QRS + 1;
            preElements = preElements + 1;

            // Complex rows carry codes 0x2c, 0x1b and 0x2d for the first extreme, the crossing and
            // the second extreme.
            if (qrsPeaks.get(i) != 0) {
                outputSegments[n_QRS][0] = qrsPeaks.get(i);
                outputSegments[n_QRS][1] = 0x2c;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
                outputSegments[n_QRS][0] = qrsPeaks.get(i + 1);
                outputSegments[n_QRS][1] = 0x1b;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
                outputSegments[n_QRS][0] = qrsPeaks.get(i + 2);
                outputSegments[n_QRS][1] = 0x2d;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;

            }

            if (prePeaks.get(i) != 0) {
                outputSegments[n_QRS][0] = prePeaks.get(i);
                outputSegments[n_QRS][1] = 0x2a;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
                outputSegments[n_QRS][0] = prePeaks.get(i + 1);
                outputSegments[n_QRS][1] = 0x18;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
                outputSegments[n_QRS][0] = prePeaks.get(i + 2);
                outputSegments[n_QRS][1] = 0x2b;
                outputSegments[n_QRS][2] = -1;
                n_QRS = n_QRS + 1;
            }

            // init_QRS moves past each excluded boundary that is emitted, so none is written
            // twice.
            if (qrsPeaks.get(i) == 0 && prePeaks.get(i) == 0) {
                for (int j = init_QRS; j < excludedPeaks.size(); j++) {
                    if (excludedPeaks.get(j) > selectedPeaks[preElements - 1][0] && excludedPeaks.get(j) < selectedPeaks[preElements][0]) {
                        outputSegments[n_QRS][0] = excludedPeaks.get(j);
                        outputSegments[n_QRS][1] = 0x0e;
                        outputSegments[n_QRS][2] = -1;
                        init_QRS = init_QRS + 1;
                        n_QRS = n_QRS + 1;
                        break;
                    }
                }
            }
        }
        // The last interval has no following gap, so its rows are written after the loop from slot
        // base s.
        int s = (selectedPeakIndex - 1) * 3;
        outputSegments[n_QRS][0] = selectedPeaks[preElements][0];
        outputSegments[n_QRS][1] = selectedPeaks[preElements][1];
        outputSegments[n_QRS][2] = selectedPeaks[preElements][2];
        n_QRS = n_QRS + 1;
        preElements = preElements + 1;
        if (pk.get(s) != 0) {
            outputSegments[n_QRS][0] = pk.get(s);
            outputSegments[n_QRS][1] = cpk.get(s);
            outputSegments[n_QRS][2] = -1;
            n_QRS = n_QRS + 1;
        }
        if (pk.get(s + 1) != 0) {
            outputSegments[n_QRS][0] = pk.get(s + 1);
            outputSegments[n_QRS][1] = (cpk.get(s + 1));

            outputSegments[n_QRS][2] = -1;
            n_QRS = n_QRS + 1;
        }

        if (pk.get(s + 2) != 0) {
            outputSegments[n_QRS][0] = pk.get(s + 2);
            outputSegments[n_QRS][1] = cpk.get(s + 2);
            outputSegments[n_QRS][2] = -1;
            n_QRS = n_QRS + 1;
        }

        outputSegments[n_QRS][0] = selectedPeaks[preElements][0];
        outputSegments[n_QRS][1] = selectedPeaks[preElements][1];
        outputSegments[n_QRS][2] = selectedPeaks[preElements][2];
        n_QRS = n_QRS + 1;
        preElements = preElements + 1;
        // A leftover excluded boundary after the last end is written into the row after it.
        if (init_QRS < excludedPeaks.size()) {
            if (excludedPeaks.get(init_QRS) > selectedPeaks[preElements - 1][0]) {
                outputSegments[n_QRS][0] = excludedPeaks.get(init_QRS);
                outputSegments[n_QRS][1] = 0x0e;
                outputSegments[n_QRS][2] = -1;

            }
        }
        return outputSegments;
    }

    /**
     * Conditions the signal and splits it into intervals separated by silent gaps,
     * collecting the excluded boundaries along the way.
     */
    public int[][] detectIntervals(double[] signal) {
        // Copies signalLength samples, so signal must hold at least that many.
        System.arraycopy(signal, 0, workBuffer, 0, signalLength);

        // Signal preprocessing (CWT smoothing + band-pass filter)
        boolean success = prepareSignal(workBuffer, sampleRate);
        if (!success) {
            return null;
        } else {
            // Zero out 0.12 s stretches whose peak amplitude does not exceed the threshold
            suppressSmallPeaks(workBuffer, signalLength, sampleRate, 0.12, threshold);

            // Check minimum RR interval feasibility
            double rrInterval = 60.0 / config.maxHeartRate - config.windowSeconds;
            // Defaults give 60 / 200 - 0.2 = 0.1 s, or 50 samples at 500 Hz; a maxHeartRate of 300
            // would give 0, which forces 0.1 s and resets maxHeartRate to 60 / 0.3 = 200.
            int minRrInterval = (int) (sampleRate * rrInterval);
            if (minRrInterval <= 0) {
                rrInterval = 0.1;
                config.maxHeartRate = (int) (60.0 / (config.windowSeconds + rrInterval));
            }

            // Skip the leading non-zero part in steps of 0.1 s, then the zeros after it
            ArrayList<Integer> boundaries = new ArrayList<>();
            int currentPos = 0;
            while (currentPos < workBuffer.length && Double.compare(workBuffer[currentPos], 0.0) != 0) {
                currentPos += (int) (sampleRate * 0.10000000149011612);
            }
            // currentPos ends on the first non-zero sample after that stretch, so the boundary
            // below is the zero just before it.
            while (currentPos < workBuffer.length && workBuffer[currentPos] == 0) {
                currentPos++;
            }

            // Register signal start
            boundaries.add(currentPos - 1);

            // Sliding window: find silence gaps to separate segments
            excludedPeaks.clear();
            int windowPos;
            int consecutiveIsolineStart = 0;

            // Boundaries alternate start and end; each pass decides whether the activity after the
            // open start ends within windowSeconds.
            while (currentPos < signalLength) {
                windowPos = currentPos + (int) (config.windowSeconds * sampleRate);
                if (windowPos >= signalLength)
                    windowPos = signalLength - 1;

                // Too close to the end for a full check: the open start can get no end, so it is
                // dropped.
                if (windowPos + (int) (sampleRate * rrInterval) >= signalLength) {
                    boundaries.remove(boundaries.size() - 1);
                    break;
                } else {
                    if (hasSignal(workBuffer, (int) (sampleRate * rrInterval), windowPos)) {
                        // Signal continues into the window: drop the open boundary
                        if (consecutiveIsolineStart != boundaries.size() - 1) {
                            // A start added right after another drop is not recorded when dropped,
                            // nor is the very first boundary, because consecutiveIsolineStart then
                            // equals its index.
                            excludedPeaks.add(boundaries.get(boundaries.size() - 1));
                        }

                        boundaries.remove(boundaries.size() - 1);
                        // consecutiveIsolineStart now equals the index the next start boundary
                        // will take.
                        consecutiveIsolineStart = boundaries.size();

                        // Skip past the non-zero part
                        while (hasSignal(workBuffer, (int) (sampleRate * rrInterval), windowPos)) {
                            windowPos += (int) (sampleRate * rrInterval);

                            if (windowPos >= signalLength - (int) (sampleRate * rrInterval))
                                break;
                        }

                        if (windowPos >= signalLength - (int) (sampleRate * rrInterval))
                            break;
                        while (workBuffer[windowPos] == 0) {
                            windowPos++;
                            if (windowPos >= signalLength)
                                break;
                        }

                        if (windowPos >= signalLength)
                            break;
                        // The next start is the zero just before the next active sample.
                        boundaries.add(windowPos - 1);

                    } else {
                        // Silent window: search backward for the last non-zero sample
                        int h = 0;
                        // Walk back from the silent window position to the last non-zero sample; h
                        // counts the zeros passed.
                        while (workBuffer[windowPos - h] == 0) {
                            h++;
                        }

                        // Keep the region only if it is longer than minSpacing, 20 samples at 500
                        // Hz; the stored end boundary is two past the last non-zero sample.
                        if ((windowPos - h + 1 - boundaries.get(boundaries.size() - 1)) > (config.minSpacing * sampleRate)) {
                            boundaries.add(windowPos - h + 1 + 1);
                        } else {
                            boundaries.remove(boundaries.size() - 1);
                        }
                        // Skip one rrInterval and then the zeros, stopping when less than 0.1 s of
                        // signal remains.
                        windowPos += (int) (sampleRate * rrInterval);
                        if (signalLength - windowPos < (int) (sampleRate * 0.10000000149011612))
                            break;
                        while (workBuffer[windowPos] == 0) {
                            if (signalLength - windowPos < (int) (sampleRate * 0.10000000149011612))
                                break;
                            windowPos++;
                        }
                        if (signalLength - windowPos < (int) (sampleRate * 0.10000000149011612))
                            break;

                        boundaries.add(windowPos - 1);
                    }
                }

                currentPos = windowPos + 1;
            }

            // Integer division ignores a last start that has no end.
            intervalCount = boundaries.size() / 2;
            if (intervalCount > 0) {
                intervals = new int[intervalCount * 2][3];
            } else {
                return null;
            }

            // Start rows get code 1 and end rows code 40; the third column is -1.
            for (int i = 0; i < intervalCount * 2; i++) {
                intervals[i][0] = boundaries.get(i);
                if (i % 2 == 0) {
                    intervals[i][1] = 1;
                } else {
                    intervals[i][1] = 40;
                }

                intervals[i][2] = -1;
            }

            return intervals;
        }
    }

    /**
     * Same as the two-argument constructor, but with a caller-chosen threshold for
     * suppressSmallPeaks.
     */
    public QrsDetector(double threshold, int signalLength, double sampleRate) {
        this.threshold = threshold;
        this.signalLength = signalLength;
        this.sampleRate = sampleRate;
        this.excludedPeaks = new ArrayList<>();
        this.config = new DetectorConfig();

        this.workBuffer = new double[signalLength];
        this.conditioner = new PaddedSignal(signalLength, sampleRate);
        this.waveletTransform = new WaveletPool(sampleRate);
        this.decomposer = new LiftingTransform(signalLength);
    }

    /**
     * Inner class, so each detector has its own settings; its fields are read each time they are
     * needed.
     */
    class DetectorConfig {
        public int minHeartRate= 40;
        /**
         * Besides bounding rates, sets the shortest silence detectIntervals checks for, 60 /
         * maxHeartRate - windowSeconds seconds, and buildSegments searches rates only up to
         * maxHeartRate - 20.
         */
        public int maxHeartRate= 200;
        public double minSpacing = 0.04;
        /**
         * Time from the open start to the point checked for silence; activity lasting past it
         * causes the start to be dropped.
         */
        public double windowSeconds = 0.2;
        public double gainScale = 13.0;

        public FilterKind filterKind = FilterKind.INTER1;
        /**
         * Threshold for the interval maximum and minimum in locatePeakPair.
         */
        public double lowThreshold = 0.17;
        public double minSegmentRatio = 0.07;
        public double maxSegmentRatio = 0.2;
        public double lowerBound = 0.21;
        public double upperBound = 0.48;
        public double scaleLimit = 9;
        public double scaleFactor = 3.0;
        public PulseType pulseType = PulseType.NORMAL;

    }

    /**
     * BIPHASE selects the GAUS wavelet for the complex search in buildSegments; NORMAL selects
     * GAUS1.
     */
    public enum PulseType {
        NORMAL,
        BIPHASE
    }

    public enum FilterKind {
        INTER1,
        BIOR13
    }
}
