/*
 * Carries one rate reading in volatile fields: interval rate, estimated rate and timestamp.
 */
package ru.ixrevia.common.rhythm.estimate;

public class EstimateSnapshot {
    public volatile double intervalRate;
    public volatile double estimatedRate;
    public volatile long timestamp;
}
