package ru.ixrevia.common.rhythm.estimate;

/**
 * Holds the histogram mode: the sample count in the modal buckets and their mean in seconds.
 */
public class ModeEstimate {
    int sampleCount;
    double meanAmplitude;
}
