/*
 * Callbacks through which a settings source reports changed display values to whoever draws them.
 */
package ru.ixrevia.common.cardiogram;

public interface CardiogramListener {
    void onSpeedChanged(int speed);

    void onVoltageScaleChanged(float voltageScale);

    void onScrollingChanged(boolean scrollingEnabled);

    void onLabelsChanged(boolean labels);
}
