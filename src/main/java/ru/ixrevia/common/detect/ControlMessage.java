package ru.ixrevia.common.detect;

import app.dongle.signal.Evictable;
import app.dongle.signal.Lead;
import app.dongle.signal.ObserverSlots;
import app.dongle.signal.SignalBuffer;

/**
 * Command that travels through the detector queue alongside data buffers. It implements
 * SignalBuffer but carries no data: numeric getters return 0, reads leave the target untouched,
 * annotations are ignored, and it always reports complete.
 */
public class ControlMessage implements SignalBuffer {

    public enum Command { Flush, Dump, ChangeAnalyzeLead };

    private final Command command;
    public ControlMessage(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public ObserverSlots getSlots() {
        return new ObserverSlots(0);
    }

    @Override
    public void setMarked(boolean r) {
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getLeadNumber() {
        return 0;
    }

    @Override
    public void readLead(Lead channelAt, float[] readTarget) {
    }

    @Override
    public void readSamples(double[] readTarget) {
    }

    @Override
    public int getDataSize() {
        return 0;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void annotate(int series, int period, Evictable average) {

    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void markComplete() {

    }
}
