/*
 * Object pool that can supply a variant configured for a sample rate, period and channel count.
 */
package app.util;

public abstract class SizedObjectPool<T> extends ObjectPool<T> {
    public SizedObjectPool(int capacity) {
        super(capacity);
    }

    public abstract SizedObjectPool withSize(int sampleRate, int period, int channels);
}
