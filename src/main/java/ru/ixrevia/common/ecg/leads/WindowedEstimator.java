/*
 * Keeps a window of the latest samples of one lead in a RangeBuffer and averages it in blocks to
 * judge whether the signal has settled. The window splits into blockSize blocks of samplesPerBlock
 * samples, plus one shorter last block of remainder samples when the capacity does not divide
 * evenly. While the window fills, addSample just appends. Once it is full, addSample slides the
 * window and updates the block averages step by step rather than recomputing them. setCapacity
 * must run before the first sample, since it creates the averages array.
 */
package ru.ixrevia.common.ecg.leads;

import app.dongle.signal.Lead;

import ru.ixrevia.common.ecg.wavelet.RangeBuffer;

public class WindowedEstimator
{
    private final Lead channel;
    RangeBuffer buffer;
    double[] averages;
    int remainder;
    private boolean ready;
    private int blockSize;
    private int samplesPerBlock;
    private double tolerance;

    public WindowedEstimator(Lead channel) {
        this.channel = channel;
        setTolerance(1.0);
        setBlockSize(10);
        // The buffer has a capacity of 1 until setCapacity resizes it.
        buffer = new RangeBuffer(1);
    }

    private double blockAverage(int index) {
        int start = index * samplesPerBlock;
        // The last block stops at the buffer size, so a shorter remainder block averages only its
        // own samples.
        int end = Math.min(samplesPerBlock * (index + 1), buffer.size());
        double a = 0.0;
        for (int i = start; i < end; i += 1)
            a += buffer.samples[i];
        a /= (end - start);
        return a;
    }

    private void updateAverages() {
        for (int i = 0; i < averages.length; i += 1)
            averages[i] = blockAverage(i);
    }

    // The signal counts as stable when the block averages differ by less than the tolerance.
    void updateReady() {
        ready = spread() < tolerance;
    }

    boolean addSample(double next) {
        if (buffer.isFull()) {
            // Slide the window by one sample: each block boundary sample moves to the previous block.
            double old = buffer.samples[0];
            averages[0] -= old / samplesPerBlock;
            // With blocks of 350, the sample at index 350 leaves block 1 and enters block 0. The
            // last block divides by remainder because it may be shorter.
            for (int i = 1; i < averages.length; i += 1) {
                double moved = buffer.samples[i * samplesPerBlock];
                averages[i - 1] += moved / samplesPerBlock;
                averages[i] -= moved / (i == averages.length - 1 ? remainder : samplesPerBlock);
            }
            buffer.discardFirst(1);
            buffer.add(next);
            int last = averages.length - 1;
            // The new sample lands at the end of the window, in the last block.
            averages[last]+= next / remainder;
            updateReady();
            return true;
        }
        buffer.add(next);
        if (buffer.isFull()) {
            // The first time the window fills, all averages are computed from scratch; after a
            // reset this happens again.
            updateAverages();
            updateReady();
            return true;
        }
        return false;
    }

    public double getScore() {
        return buffer.getRange();
    }

    public Lead getChannel() {
        return channel;
    }

    double spread() {
        double max = averages[0];
        double min = averages[0];
        for (int i = 1; i < averages.length; i += 1) {
            double v = averages[i];
            if (v < min)
                min = v;
            if (v > max)
                max = v;
        }
        return max - min;
    }

    public boolean isReady() {
        return ready;
    }

    public void reset() {
        buffer.clear();
        ready = false;
    }

    public void setCapacity(int capacity) {
        buffer.resize(capacity);

        // For a capacity of 3505 and 10 blocks, each block holds 350, the 10 full blocks cover
        // 3500, and an 11th block holds the remaining 5. With a capacity below blockSize, perBlock
        // is 0 and the full blocks hold no samples.
        int perBlock = capacity / blockSize;
        samplesPerBlock = perBlock;
        if (perBlock * blockSize == capacity) {
            averages = new double[blockSize];
            remainder = perBlock;
        } else {
            // An extra, shorter block holds the samples left over.
            averages = new double[blockSize + 1];
            remainder = capacity - perBlock * blockSize;
        }
    }

    public void setBlockSize(int size) {
        blockSize = size;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

}
