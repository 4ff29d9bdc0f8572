/*
 * Contract for a settings source that also listens for its own change events. The nested class
 * supplies the values used when no source is attached.
 */
package ru.ixrevia.common.cardiogram;

import app.dongle.signal.Lead;

import ru.ixrevia.common.ChartDefaults;

import java.util.Arrays;

public interface CardiogramSettings extends CardiogramListener {
    void setCardiogramSettings(CardiogramSettings cardiogramSettings);

    void setListener(CardiogramListener listener);

    boolean isScrolling();

    boolean isShowingLabels();

    boolean isAutoSpeed();

    Lead[] getAllLeads();

    boolean[] getSelectedLeads();

    int getSpeed();

    float getVoltageScale();

    public static class CardiogramDefaults {
        public static boolean defaultAutoSpeed() {
            return true;
        }

        public static boolean defaultShowLabels() {
            return false;
        }

        public static boolean defaultScrolling() {
            return false;
        }

        public static float defaultVoltageScale() {
            // Both numeric defaults take the second entry, index 1, of the matching ChartDefaults
            // array.
            return ChartDefaults.voltageScales[1];
        }

        /**
         * Returns every lead selected. An empty leads array gives an empty selection.
         */
        public static boolean[] defaultSelectedLeads(Lead[] leads) {
            boolean[] selection = new boolean[leads.length];
            Arrays.fill(selection, true);
            return selection;
        }

        public static int defaultSpeed() {
            return ChartDefaults.speedOptions[1];
        }
    }
}
