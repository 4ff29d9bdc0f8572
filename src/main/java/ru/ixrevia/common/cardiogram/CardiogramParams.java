/*
 * Bundle of display parameters handed to CardiogramView.applyParams. The data buffer and its lead
 * list are fixed at construction, while the other fields stay mutable so a view can adjust them.
 */
package ru.ixrevia.common.cardiogram;

import app.dongle.signal.Lead;

import ru.ixrevia.common.buffer.StreamBuffer;

public class CardiogramParams implements Cloneable {
    public final StreamBuffer dataProcessor;
    public int speed;
    public float voltageScale;
    public boolean[] selectedLeads;
    public boolean showLabels;
    public final Lead[] leads;
    public boolean scrolling;
    public boolean researchRunning;
    public boolean autoSpeed;

    public CardiogramParams(final StreamBuffer dataProcessor,
                            int speed,
                            float voltageScale,
                            boolean[] selectedLeads,
                            boolean showLabels,
                            boolean researchRunning,
                            boolean scrolling
                            ) {
        this.dataProcessor = dataProcessor;
        this.speed = speed;
        this.scrolling = scrolling;
        this.voltageScale = voltageScale;
        this.selectedLeads = selectedLeads;
        this.showLabels = showLabels;
        this.researchRunning = researchRunning;
        // Leads come from the buffer's sinks, so a null dataProcessor throws here.
        this.leads = dataProcessor.sinks;
    }

    @Override
    protected CardiogramParams clone() throws CloneNotSupportedException {
        return (CardiogramParams) super.clone();
    }

    /**
     * Shallow copy: the copy shares the selectedLeads and leads arrays with the original. The
     * checked exception cannot occur because the class implements Cloneable, so it is only
     * rethrown unchecked.
     */
    public CardiogramParams copy() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
