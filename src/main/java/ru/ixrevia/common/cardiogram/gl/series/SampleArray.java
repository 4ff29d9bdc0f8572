/*
 * Holds one SeriesSample band per lead, stacks the bands top to bottom while skipping unselected
 * leads, then refreshes their matrices from a projection.
 */
package ru.ixrevia.common.cardiogram.gl.series;

import java.util.Arrays;

public class SampleArray {
    public final SeriesSample[] items;
    final float minY;
    final float maxY;

    public SampleArray(int leadsSelected) {

        // At least one lead is required, since items[0] is read below.
        items = new SeriesSample[leadsSelected];
        for (int i = 0; i < leadsSelected; i++) {
            items[i] = new SeriesSample(-2f, 2f);
        }
        float minY = items[0].minOffset;
        float maxY = items[0].maxOffset;
        for (int i = 0; i < leadsSelected; i++) {
            if (minY > items[i].minOffset) {
                minY = items[i].minOffset;
            }
            if (maxY < items[i].maxOffset) {
                maxY = items[i].maxOffset;
            }
        }

        // Fixed from the initial offsets; later setRange calls do not change them.
        this.minY = minY;
        this.maxY = maxY;
    }

    public void stack(boolean[] selectedLeads, float channelGap) {
        float center = 0f;
        if (selectedLeads == null) {
            for (int i = 0; i < items.length; i++) {
                items[i].setMax(center);
                // Each band's top goes channelGap below the previous bottom: with span 4 and gap
                // 0.05 the bands cover 0 to -4, then -4.05 to -8.05.
                center = items[i].getMin() - channelGap;
            }
        } else {
            for (int i = 0; i < items.length; i++) {
                if (selectedLeads[i]) {
                    items[i].setMax(center);
                    center = items[i].getMin() - channelGap;
                }
            }
        }
    }

    public float lastMin(boolean[] selectedLeads) {
        // selectedLeads must not be longer than items.
        for (int i = selectedLeads.length - 1; i >= 0; i--) {
            if (selectedLeads[i]) return items[i].getMin();
        }
        return -1f;
    }

    public int apply(boolean[] selectedLeads, boolean diff, float[] projection) {
        float channelGap = diff
                ? 0.05f
                : 0.0f;
        stack(selectedLeads, channelGap);
        int cnt = 0;
        for (int i = 0; i < selectedLeads.length; i++) {
            if (selectedLeads[i]) {
                cnt++;
                SeriesSample series = items[i];
                series.updateMatrix(projection);
            } else {
                // Unselected leads keep their old position, but their matrix is cleared to all
                // zeros.
                Arrays.fill(items[i].matrix, 0f);
            }
        }
        return cnt;
    }
}
