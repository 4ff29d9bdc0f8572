/*
 * Single-constant enum marker that implements Evictable and always answers that it should not be
 * evicted.
 */
package ru.ixrevia.common.detect;

import app.dongle.signal.Evictable;

public enum DataDelay implements Evictable{

    DataDelayStart;

    @Override
    public boolean shouldEvict() {
        return false;
    }
}
