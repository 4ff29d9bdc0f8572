package ru.ixrevia.common.cardiogram.gl.series;

import app.channel.ChannelState;

/**
 * The cardiogram as the chart renderers see it: the leads' bands stacked downward with a gap
 * (inverted: the grid's vertical lines bridge the gap and a separator line sits in it), each
 * centred on its zero line.
 */
public class Series extends Cardiogram {
    private final boolean inverted = true;
    private final boolean centered = true;

    public Series(ChannelState channel) {
        super(channel);
    }

    /**
     * One band per channel.
     */
    public SeriesSample[] getSamples() {
        return samples.items;
    }

    public boolean isInverted() {
        return inverted;
    }

    public boolean isCentered() {
        return centered;
    }

    /**
     * Bottom of the channel's band in series units.
     */
    public float getMinValue(int i) {
        return samples.items[i].getMin();
    }

    public float getMaxValue(int i) {
        return samples.items[i].getMax();
    }
}
