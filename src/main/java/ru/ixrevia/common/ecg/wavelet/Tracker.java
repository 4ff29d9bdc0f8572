/*
 * Interface for a sample-by-sample windowed detector: push feeds samples, and the getters report
 * its window, events and block geometry.
 */
package ru.ixrevia.common.ecg.wavelet;

import java.util.ArrayList;

public interface Tracker {

    void reset();
    SampleBuffer getBuffer();
    ArrayList<Event> getEvents();
    int getRemaining();
    int push(double value);
    int getStep();
    int getPending();
    int getOffset();
    int getFrames();
}
