/*
 * Operations a cardiogram surface must support: single-setting changes, a full parameter bundle,
 * research status, and pause and resume lifecycle hooks.
 */
package ru.ixrevia.common.cardiogram;

import ru.ixrevia.common.research.ResearchPresenter;

public interface CardiogramView {

    void setScrollingCardiogram(boolean scrolling);

    void setObservableResearchStatus(ResearchPresenter status);

    void setShowLabels(boolean showLabels);

    void setVoltageScale(final float scale);

    void setSpeed(final int speed);

    void applyParams(CardiogramParams bundle);

    void onPause();

    void onResume();
}
