/*
 * Carries a command through the feature detector's sample queue as a SignalBuffer with no samples,
 * so that commands stay in order with data. Every data accessor returns zero, false or an empty
 * slot set, or does nothing, so the consumer tells it apart only by its type and command.
 */
package ru.ixrevia.common.detect;

import app.dongle.signal.Evictable;
import app.dongle.signal.Lead;
import app.dongle.signal.ObserverSlots;
import app.dongle.signal.Signal;
import app.dongle.signal.SignalBuffer;

public class ControlMessage implements SignalBuffer {

    /**
     * Flush drains and resets the current series. Dump reports held and queued items.
     * ChangeAnalyzeLead switches the lead, and the consumer acts on it only for a
     * LeadChangeMessage.
     */
    public enum Command { Flush, Dump, ChangeAnalyzeLead };

    private final Command command;
    public ControlMessage(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public ObserverSlots getObservers() {
        return new ObserverSlots(0);
    }

    @Override
    public void setFlagged(boolean r) {
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public void getFloats(Lead channelAt, float[] readTarget) {
    }

    @Override
    public void getSelectedDoubles(double[] readTarget) {
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public int getIndex() {
        // The consumer subtracts its current frame index from this value. With a current index of
        // -1 or more, the gap is at most 1, so no zero frames are inserted before a command.
        return 0;
    }

    @Override
    public void addObserver(int series, int period, Evictable average) {

    }

    @Override
    public long getRecordLength() {
        return 0;
    }

    @Override
    public boolean isFinished() {
        // It reports itself as finished because there is nothing to fill.
        return true;
    }

    @Override
    public void finish() {

    }

    @Override
    public boolean isDiscarded() {
        return false;
    }

    @Override
    public void alignTo(Signal newSignal) {
    }

    @Override
    public int getLeadOffset() {
        return 0;
    }

    @Override
    public int getExtraOffset() {
        return 0;
    }
}
