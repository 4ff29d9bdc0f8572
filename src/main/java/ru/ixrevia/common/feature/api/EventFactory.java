/*
 * Builds a combined signal from a series, indices and a timestamp.
 */
package ru.ixrevia.common.feature.api;

import app.dongle.signal.CombinedSignal;

public interface EventFactory {
    CombinedSignal create(int series, int[] indices, long timestamp);
}
