/*
 * Builds the filter chain for a SettingsV1 configuration. Filtering is enabled only when the mode
 * has any flag; then flag 4 adds a median filter using medianValue and flag 2 adds an averaging
 * filter from the rejection frequency and thresholds, in that order.
 */
package ru.ixrevia.ecgdongle.model.usb;

import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.model.settings.SettingsV1;
import ru.ixrevia.transport.filter.AveragingFilter;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;
import ru.ixrevia.transport.filter.MedianFilter;

public class UsbFilterInfo extends FilterInfo {
    public UsbFilterInfo(SettingsV1 settings, FilterSettings inputSettings) {
        this(settings.config, settings, inputSettings);
    }

    public UsbFilterInfo(DongleMode mode, SettingsV1 settings, FilterSettings inputSettings) {
        super(mode.hasAnyFlag(), inputSettings);
        if (!enabled)
            return;

        if (mode.hasFlag4())
            filters.add(new MedianFilter(settings.medianValue));
        if (mode.hasFlag2())
            filters.add(new AveragingFilter(settings.getRejectionHz(), 0, settings.rqThreshold, settings.rfThreshold));
    }
}
