/*
 * Builds an IntSignal for the given series and index array and stamps it with the timestamp.
 * create uses its own indices argument, not the array stored at construction.
 */
package ru.ixrevia.common.feature.api;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.IntSignal;

public class DefaultEventFactory implements EventFactory {

    final int[] indices;
    final ChannelState source;

    public DefaultEventFactory(ChannelState source, int[] indices) {
        this.source = source;
        this.indices = indices;
    }

    @Override
    public CombinedSignal create(int series, int[] indices, long timestamp) {
        IntSignal result = new IntSignal(source, series, indices);
        result.updateTimestamp(timestamp);
        return result;
    }
}
