/*
 * Splits a content length into pages whose width is a whole number of lead periods times
 * pixelsPerMv. layout derives that multiplier from the density scale, clamped to at least 4 and
 * even, while layoutFixed takes it as given. pageCount is the page width divided into the length,
 * rounded up, or blockSize divided by the multiplier when a block size is set.
 */
package ru.ixrevia.common.cardiogram.drawing;

import app.channel.ChannelState;

public class PageLayout {

    CardiogramConfig settings;
    ChannelState config;
    int samplesPerUnit;
    int length;
    int multiplier;
    float width;
    int pageCount;

    public PageLayout(ChannelState config) {
        this.config = config;
    }

    public CardiogramConfig getSettings() {
        return settings;
    }

    public ChannelState getConfig() {
        return config;
    }

    public float getWidth() {
        return width;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void layout(CardiogramConfig settings, int length) {
        this.settings = settings;
        this.length = length;
        samplesPerUnit = config.getLeadPeriod();
        width = 1.f * settings.getDensityScale();
        // For example, densityScale 400, pixelsPerMv 2 and period 25 give 8, so width becomes
        // 25*8*2 = 400.
        multiplier =(int) ( (width / settings.getPixelsPerMv() / samplesPerUnit));
        if (multiplier < 4) multiplier = 4;
        if (multiplier % 2 == 1) multiplier++;
        width = ( samplesPerUnit * multiplier * settings.getPixelsPerMv());
        // Rounds up: length 1000 with width 400 gives 2, then 3.
        pageCount = (int) (length / width);
        if (pageCount * width<length)
            pageCount++;
    }

    public void layoutFixed(CardiogramConfig settings, int length, int multiplier) {
        this.settings = settings;
        this.length = length;
        samplesPerUnit = config.getLeadPeriod();
        this.multiplier = multiplier;
        width = samplesPerUnit * multiplier * settings.getPixelsPerMv();
        // With blockSize 0, pages come from the length; otherwise pages =
        // ceil(blockSize/multiplier), so 10 with multiplier 4 gives 3.
        if (settings.getBlockSize() == 0) {
            pageCount = (int) (length / width);
            if (pageCount * width<length)
                pageCount++;
        } else {
            pageCount = settings.getBlockSize() / multiplier;
            if (settings.getBlockSize() % multiplier > 0)
                pageCount++;
        }
    }
}
