/*
 * Chooses the lead with the largest score once every lead's window is full and stable. Each lead
 * has a WindowedEstimator holding windowSeconds × sampleRate samples, and addSample feeds one
 * value to it. When that value completes or slides the window and all estimators report ready,
 * selectBest picks the top score and resets every window, so the next pick needs fresh full
 * windows. selected is cleared on each addSample, so getSelected is non-null only right after the
 * call that chose.
 */
package ru.ixrevia.common.ecg.leads;

import app.dongle.signal.Lead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelSelector
{
    private double sampleRate;
    private Lead selected;
    private final HashMap<Lead, WindowedEstimator> scores;
    private final List<WindowedEstimator> estimators;
    private final List<Lead> channels;
    private boolean locked;

    public ChannelSelector(double freq, Lead[] channels)
    {
        scores = new HashMap<Lead, WindowedEstimator>();
        estimators = new ArrayList<WindowedEstimator>();
        this.channels = new ArrayList<Lead>();

        sampleRate = freq;
        for (Lead ch : channels) {
            WindowedEstimator wae = new WindowedEstimator(ch);
            scores.put(ch, wae);
            estimators.add(wae);
            this.channels.add(ch);
        }
        locked = false;
        setWindowSeconds(7.0);
    }

    // Picks the channel with the largest amplitude range, then restarts all estimators.
    private boolean selectBest() {
        // Starting at 0 means a score of 0 or below never wins; if no lead beats it, selected
        // becomes null.
        double best = 0.0;
        Lead ch = null;
        for (WindowedEstimator wae: estimators) {
            double s = wae.getScore();
            if (s > best) {
                best = s;
                ch = wae.getChannel();
            }
        }
        locked = true;
        reset();
        selected = ch;
        return true;
    }

    private boolean allReady() {
        for (int i = 0; i < estimators.size(); i += 1)
            if (!estimators.get(i).isReady())
                return false;
        return true;
    }

    public boolean addSample(Lead channel, double value) {
        selected = null;
        // Samples for leads not given to the constructor are ignored.
        if (!channels.contains(channel))
            return false;

        if (scores.get(channel).addSample(value)) {
            if (!locked && allReady()) {
                selectBest();
                return true;
            }
        }
        return false;
    }

    public Lead getSelected() {
        return selected;
    }

    void reset() {
        for (WindowedEstimator wae: estimators) {
            wae.reset();
        }
        locked = false;
    }

    public void setWindowSeconds(double seconds) {
        // 7 seconds at 500 Hz gives 3500 samples per window.
        int size = (int) Math.round(seconds * sampleRate);
        for (WindowedEstimator wae: estimators) {
            wae.setCapacity(size);
        }
    }

}
