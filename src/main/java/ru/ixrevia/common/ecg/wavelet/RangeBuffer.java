package ru.ixrevia.common.ecg.wavelet;

/**
 * Sample buffer that also tracks the minimum and maximum of the held samples.
 */
public class RangeBuffer extends SampleBuffer {

    /**
     * Sentinels make the first add set both extremes. getRange on an empty buffer gives negative
     * infinity.
     */
    double rangeMin = Double.MAX_VALUE;
    double rangeMax = -Double.MAX_VALUE;

    public RangeBuffer(int size) {
        super(size);
    }

    @Override
    public void add(double value) {
        samples[writePos++] = value;
        if (value < rangeMin) {
            rangeMin = value;
        }
        if (value > rangeMax) {
            rangeMax = value;
        }
    }


    @Override
    public void clear() {
        super.clear();
        rangeMin = Double.MAX_VALUE;
        rangeMax = -Double.MAX_VALUE;
    }

    @Override
    public int capacity() {
        return samples.length;
    }

    @Override
    public void discardFirst(int size) {
        // Discarding writePos or more clears everything. Otherwise it rescans only if a dropped
        // sample equals a current extreme, since both extremes are still held if not.
        boolean modifyRange = false;

        if (writePos <= size) {
            clear();
            return;
        }

        //First, check if we disregard min/max values
        for (int i = 0; i < size; i++) {
            //Current value is min or max
            if (samples[i] == rangeMax || samples[i] == rangeMin) {
                modifyRange = true;
                break;
            }
        }

        writePos = writePos - size;
        System.arraycopy(samples, size, samples, 0, writePos);

        if (modifyRange) {
            rangeMin = samples[0];
            rangeMax = samples[0];

            for (int i = 1; i < writePos; i++) {
                if (samples[i] < rangeMin) {
                    rangeMin = samples[i];
                }
                if (samples[i] > rangeMax) {
                    rangeMax = samples[i];
                }
            }
        }
    }

    public double getRange() {
        return rangeMax - rangeMin;
    }

    public boolean isFull() {
        return writePos == samples.length;
    }


    public void resize(int size) {
        samples = new double[size];
        clear();
    }
}
