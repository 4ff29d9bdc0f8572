/*
 * Performs a multi-level two-band wavelet split of a fixed-size array and rebuilds it. setInput
 * loads samples and picks filters. inverse(n) splits the low band n times, leaving it at the front
 * of data with each level's high band after it, and getCoefficients exposes that array.
 * computeIndices and forward(n) then rebuild the signal. The offset, length and shift fields carry
 * the layout between these calls, so the calls must run in that order.
 */
package ru.ixrevia.common.ecg.wavelet;

public class LiftingTransform {

    private final int size;

    private double[] highFilter = null; //High pass filter
    private double[] lowFilter = null; //Low pass filter
    private double[] highInverseFilter = null; //High inverse pass filter
    private double[] lowInverseFilter = null; //Low inverse pass filter

    private int highInverseLength = 0; //Length of high inverse pass filter
    private int lowInverseLength = 0; //Length of low inverse pass filter
    private int highFilterLength = 0; //Length of high pass filter
    private int lowFilterLength = 0; //Length of low pass filter

    private int highInverseShift = 0; //High inverse pass filter offset
    private int lowInverseShift = 0; //Low inverse pass filter offset
    private int highFilterShift = 0; //High pass filter offset
    private int lowFilterShift = 0; //Low pass filter offset

    /**
     * Each inverse step adds one and each forward step subtracts one.
     */
    private int level = 0; //Actual level of decomposition

    private int[] shifts = null; //Array of shifts for each level

    private int length; //Length of input vector. Diminishes with each level of decomposition
    /**
     * Number of entries copied between data and scratch each step; it stays equal to size, so high
     * bands stored past the current length survive every step.
     */
    private int copyLength;

    private final double[] data; //input/output array
    private final double[] scratch;

    private int lowOffset; //Start index of low coeffs
    private int highOffset; //Start index of high coeffs

    private static final double[] UNIT_LOW = {
            1.0
    };

    /**
     * With shift 3, tap j in -3..1 reads entry 3 + j, so only samples 2i - 1, 2i and 2i + 1 get
     * the weights 0.25, -0.5 and 0.25.
     */
    private static final double[] PREDICT_HIGH = {
            0.0, 0.0, 0.25, -0.5, 0.25
    };

    private static final double[] UPDATE_LOW = {
            0.25, 0.5, 0.25
    };

    private static final double[] UNIT_HIGH = {
            1.0
    };

    private static final double[] ANALYSIS_LOW = {
            0.3415063509462205,
            0.5915063509458669,
            0.15849364905377947,
            -0.09150635094586698
    };

    private static final double[] ANALYSIS_HIGH = {
            -0.09150635094586698,
            -0.15849364905377947,
            0.5915063509458669,
            -0.3415063509462205
    };

    private static final double[] SYNTHESIS_LOW = {
            0.3415063509462205,
            0.5915063509458669,
            0.15849364905377947,
            -0.09150635094586698
    };

    private static final double[] SYNTHESIS_HIGH = {
            -0.09150635094586698,
            -0.15849364905377947,
            0.5915063509458669,
            -0.3415063509462205
    };


    public LiftingTransform(int size) {
        this.size = size;
        length = size;
        copyLength = size;
        data = new double[size];
        scratch = new double[size];
        lowOffset = 0;
        highOffset = size;
    }

    /**
     * Rebuilds 2 * length samples from length low coefficients at lowOffset and length high ones
     * at highOffset. Tap n = 2j of each filter feeds the even output and n = 2j + 1 feeds the odd
     * one, both applied to coefficient i - j, and each sum is doubled.
     */
    private void transformRows() {

        //Copy local input vector into scratch array
        for (int i = 0; i < copyLength; i++) {
            scratch[i] = data[i];
        }

        //One step of a lifting transform
        for (int i = 0; i < length; i++) {
            int j;
            int k;
            int n;
            double scal2 = 0;
            double scal1 = 0;

            //Scalar product of lowpass inverse filter and scratch vector
            j = -lowInverseShift;
            while (j < (lowInverseLength - lowInverseShift)) {
                k = i - j;
                // Negative indices are mirrored (-1 reads 1); any index at or past length becomes
                // length - 2, so with length 8 both 9 and 10 read 6.
                if (k < 0) {
                    k = -k;
                }
                if (k >= length) {
                    k -= (k + 2) - length;
                }
                n = j * 2;
                if (n >= -lowInverseShift && n < (lowInverseLength - lowInverseShift)) {
                    scal1 = scal1 + (lowInverseFilter[lowInverseShift + n] * scratch[lowOffset + k]);
                }
                n++;
                if (n >= -lowInverseShift && n < (lowInverseLength - lowInverseShift)) {
                    scal2 = scal2 + (lowInverseFilter[lowInverseShift + n] * scratch[lowOffset + k]);
                }
                j++;
            }

            //Scalar product of highpass inverse filter and scratch vector
            j = -highInverseShift;
            while (j < (highInverseLength - highInverseShift)) {
                k = i - j;
                if (k < 0) k = -k;
                if (k >= length) k -= (k + 2) - length;
                n = j * 2;
                if (n >= -highInverseShift && n < (highInverseLength - highInverseShift))
                    scal1 = scal1 + (highInverseFilter[highInverseShift + n] * scratch[highOffset + k]);
                n++;
                if (n >= -highInverseShift && n < (highInverseLength - highInverseShift))
                    scal2 = scal2 + (highInverseFilter[highInverseShift + n] * scratch[highOffset + k]);
                j++;
            }

            //Store result in local data array
            data[i * 2] = scal1 * 2;
            data[i * 2 + 1] = scal2 * 2;
        }
    }

    /**
     * Splits the first length samples of data into length / 2 low and length / 2 high
     * coefficients. Both filters are centred on even positions 2i + j and use the same edge rule
     * as transformRows; results are staged in scratch and all of scratch is copied back.
     */
    private void inverseStep() {

        //One inverse step of a lifting transform
        for (int i = 0; i < (length / 2); i++) {
            int k;
            double scal2 = 0;
            double scal1 = 0;

            int j = -lowFilterShift;
            while (j < (lowFilterLength - lowFilterShift)) {
                k = (i * 2) + j;
                if (k < 0) {
                    k = -k;
                }
                if (k >= length) {
                    k -= (k + 2) - length;
                }
                scal1 = scal1 + (lowFilter[lowFilterShift + j] * data[k]);
                j++;
            }

            j = -highFilterShift;
            while (j < (highFilterLength - highFilterShift)) {
                k = i * 2 + j;
                if (k < 0) {
                    k = -k;
                }
                if (k >= length) {
                    k -= (k + 2) - length;
                }
                scal2 = scal2 + (highFilter[highFilterShift + j] * data[k]);
                j++;
            }
            scratch[lowOffset + i] = scal1;
            scratch[highOffset + i] = scal2;
        }
        for (int i = 0; i < copyLength; i++) {
            data[i] = scratch[i];
        }
    }

    /**
     * Family 1 pairs one-tap unit filters with a three-tap and a five-tap filter; family 2 uses
     * four-tap filters with shift 1 throughout. Other values leave the filter fields as they were.
     */
    private void setFilter(int type) {

        if (type == 1) {
            lowFilterLength = 1;
            lowFilterShift = 0;
            lowFilter = UNIT_LOW;

            highFilterLength = 5;
            highFilterShift = 3;
            highFilter = PREDICT_HIGH;

            lowInverseLength = 3;
            lowInverseShift = 1;
            lowInverseFilter = UPDATE_LOW;

            highInverseLength = 1;
            highInverseShift = 0;
            highInverseFilter = UNIT_HIGH;
        }

        else if (type == 2) {
            lowFilterLength = 4;
            lowFilterShift = 1;
            lowFilter = ANALYSIS_LOW;

            highFilterLength = 4;
            highFilterShift = 1;
            highFilter = ANALYSIS_HIGH;

            lowInverseLength = 4;
            lowInverseShift = 1;
            lowInverseFilter = SYNTHESIS_LOW;

            highInverseLength = 4;
            highInverseShift = 1;
            highInverseFilter = SYNTHESIS_HIGH;
        }
    }

    /**
     * Clears filters, shifts and level but not data, length or offsets; setInput and
     * computeIndices must run before the next transform.
     */
    public void reset() {
        highFilter = null;
        lowFilter = null;
        highInverseFilter = null;
        lowInverseFilter = null;
        highInverseLength = 0;
        lowInverseLength = 0;
        highFilterLength = 0;
        lowFilterLength = 0;
        highInverseShift = 0;
        lowInverseShift = 0;
        highFilterShift = 0;
        lowFilterShift = 0;
        level = 0;
        shifts = null;
    }

    /**
     * Needs computeIndices with the same step count first. With size 8 and two steps, shifts are
     * {2, 4}. After inverse(2), length and highOffset are 2; the first step rebuilds 0..3 and
     * moves highOffset to 4, and the second rebuilds 0..7.
     */
    public void forward(int nSteps) {
        for (int i = 0; i < nSteps; i++) {
            transformRows();
            highOffset = highOffset + shifts[i];
            length = length * 2;
            level = level - 1;
        }
    }

    /**
     * highOffset drops by half the current length before each split. With size 8, the first step
     * puts low coefficients in 0..3 and high ones in 4..7; the second puts low in 0..1 and high in
     * 2..3, leaving 4..7 as they were.
     */
    public void inverse(int nSteps) {
        for (int i = 0; i < nSteps; i++) {
            highOffset = highOffset - length / 2;
            inverseStep();
            length = length / 2;
            level = level + 1;
        }
    }

    /**
     * Returns the live array, not a copy, so edits to it are what forward rebuilds from.
     */
    public double[] getCoefficients() {
        return data;
    }

    /**
     * shifts[i] = size / 2^(nSteps - i), the high band length at each forward step; size 1024 over
     * 3 steps gives {128, 256, 512}.
     */
    public int[] computeIndices(int nSteps, int size) {

        int nn;
        shifts = new int[nSteps];
        for (int i = 0; i < nSteps; i++) {
            nn = (int) Math.pow(2, nSteps - i);
            shifts[i] = size / nn;
        }
        return shifts;
    }

    public int getLength() {
        return length;
    }

    /**
     * Halves size once per step and sums the halves as the high length: 1024 over 3 steps gives
     * 512 + 256 + 128 = 896 high and 128 low.
     */
    public void computeSplit(int nSteps, int size, IntHolder highLength, IntHolder lowLength) {

        lowLength.setValue(0);
        highLength.setValue(0);
        for (int i = 0; i < nSteps; i++) {
            size /= 2;
            highLength.setValue(highLength.getValue() + size);
        }
        lowLength.setValue(size);
    }

    /**
     * A family below 1 returns false and changes nothing. Otherwise dv must hold at least size
     * samples, and the single-band layout is restored: full length, low band at 0, high band at
     * size.
     */
    public boolean setInput(int family, double[] dv) {

        if (family < 1)
            return false;

        setFilter(family);
        length = size;
        copyLength = size;
        lowOffset = 0;
        highOffset = size;

        //Clear scratch array
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = 0;
        }

        System.arraycopy(dv, 0, data, 0, size);
        level = 0;
        return true;
    }
}
