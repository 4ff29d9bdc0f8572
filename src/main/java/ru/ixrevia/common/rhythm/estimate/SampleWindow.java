/*
 * Collects up to a fixed number of int samples with their sum and tests new values against a
 * tolerance band around the current average. An empty window accepts any value; with tolerance 0.2
 * and an average of 1000, values from 800 to 1200 pass.
 */
package ru.ixrevia.common.rhythm.estimate;

public class SampleWindow {
    int size;
    int sum;
    final int[] samples;
    double lowFactor;

    double highFactor;

    public SampleWindow(int i, double tolerance) {
        samples = new int[i];
        setTolerance(tolerance);
    }

    public void add(int i) {
        if (size < samples.length) {
            // Values added beyond capacity are ignored.
            samples[size++] = i;
            sum += i;
        }
    }

    public double average() {
        if (size == 0) {
            // -1 marks an empty window; isWithinBounds checks size first, so this value is never
            // compared.
            return -1;
        } else {
            return (double) sum / size;
        }
    }

    public void reset() {
        size = 0;
        sum = 0;
    }

    public boolean isWithinBounds(int i) {
        double average = average();
        return size == 0 || (i >= average * lowFactor && i <= average * highFactor);
    }

    public boolean isFull() {
        return size == samples.length;
    }

    public void setTolerance(double tolerance) {
        lowFactor = 1 - tolerance;
        highFactor = 1 + tolerance;
    }
}
