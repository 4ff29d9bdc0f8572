/*
 * Thresholds an array in place, block by block, to suppress small values. denoise cuts the range
 * into blockSize pieces and computes a threshold for each piece from that piece's standard
 * deviation; mean feeds stdDev, which feeds all three threshold formulas. It then applies hard or
 * soft shrinking with substitute 0.
 */
package ru.ixrevia.common.ecg.wavelet;

public class Denoiser {


    /**
     * Method 0 uses sureThreshold, 1 universalThreshold and 2 bayesThreshold; any other value
     * keeps the threshold at 0, which leaves the data unchanged.
     */
    public static void denoise(double[] data,
                               int denoiseSize,
                               int blockSize,
                               int thresholdMethod,
                               boolean softDenoise,
                               int start) {

        double threshold = 0;


        int blockCount = denoiseSize / blockSize;
        for (int i = 0; i < blockCount; i++) {

            switch (thresholdMethod) {
                case 0:
                    threshold = sureThreshold(data, blockSize, start);
                    break;

                case 1:
                    threshold = universalThreshold(data, blockSize, start);
                    break;

                case 2:
                    threshold = bayesThreshold(data, blockSize, start);
                    break;

                default:
                    break;
            }

            if (softDenoise) {
                Denoiser.softShrink(data, blockSize, threshold, 0, start);
            }
            else {
                Denoiser.shrink(data, blockSize, threshold, 0, start);
            }
            start += blockSize;
        }

        // A remainder of 5 or fewer samples stays untouched: denoiseSize 100 with blockSize 32
        // leaves 4 unprocessed, while 38 would leave 6, which is thresholded.
        int lastBlockSize = denoiseSize % blockSize;
        if (lastBlockSize > 5) {
            switch (thresholdMethod) {
                case 0:
                    threshold = sureThreshold(data, lastBlockSize, start);
                    break;

                case 1:
                    threshold = universalThreshold(data, lastBlockSize, start);
                    break;

                case 2:
                    threshold = bayesThreshold(data, lastBlockSize, start);
                    break;

                default:
                    break;
            }

            if (softDenoise) {
                softShrink(data, lastBlockSize, threshold, 0, start);
            }
            else {
                shrink(data, lastBlockSize, threshold, 0, start);
            }
        }
    }

    public static double universalThreshold(double[] rds, int size, int start) {
        // For size 256, sqrt(2 ln 256) is about 3.33 standard deviations.
        return stdDev(rds, size, start) * Math.sqrt(2 * Math.log(size));
    }

    /**
     * Values with magnitude at or below thld are multiplied by substt; larger ones are kept as
     * they are.
     */
    public static void shrink(double[] rds, int size, double thld, double substt, int start) {
        for (int i = start; i < (size + start); i++) {
            if (Math.abs(rds[i]) <= thld) {
                rds[i] = rds[i] * substt;
            }
        }
    }

    public static double sureThreshold(double[] rds, int size, int start) {
        // For size 256 this is 0.3936 + 0.1829 * 5.545, about 1.41 standard deviations.
        return stdDev(rds, size, start) * (0.3936 + 0.1829 * Math.log(size));
    }

    public static double mean(double[] rds, int size, int start) {
        double sum;
        sum = 0;
        for (int i = start; i < (size + start); i++) {
            sum += rds[i];
        }
        return sum / size;
    }

    /**
     * Both holders start at rds[start], so size must be at least 1.
     */
    public static void minMax(double[] rds, int size, Extremum min, Extremum max, int start) {

        max.setValue(rds[start]);
        min.setValue(rds[start]);

        for (int i = start + 1; i < start + size; i++) {
            if (rds[i] > max.getValue()) {
                max.setValue(rds[i]);
            }
            if (rds[i] < min.getValue()) {
                min.setValue(rds[i]);
            }
        }
    }

    public static double bayesThreshold(double[] rds, int size, int start) {
        // For size 256, ln(256 * 5.545) is about 7.26, giving about 3.81 standard deviations.
        return stdDev(rds, size, start) * Math.sqrt(2 * Math.log(size * Math.log((double) size)));
    }

    /**
     * With thld 2 and substt 0, 1.5 becomes 0, 5 becomes 3 and -5 becomes -3.
     */
    public static void softShrink(double[] rds, int size, double thld, double substt, int start) {
        for (int i = start; i < (size + start); i++) {
            if (Math.abs(rds[i]) <= thld) {
                rds[i] = rds[i] * substt;
            } else {
                if (rds[i] > 0) {
                    rds[i] = rds[i] - (1 - substt) * thld;
                } else {
                    rds[i] = rds[i] + (1 - substt) * thld;
                }
            }
        }
    }

    public static double stdDev(double[] rds, int size, int start) {
        double m = mean(rds, size, start);
        double sd = 0;

        for (int i = start; i < (size + start); i++) {
            sd += (rds[i] - m) * (rds[i] - m);
        }
        // Divides by size - 1, so a one-sample range yields 0/0, which is NaN.
        return Math.sqrt((sd / (size - 1)));
    }
}
