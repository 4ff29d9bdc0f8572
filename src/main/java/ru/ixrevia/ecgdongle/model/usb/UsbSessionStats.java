/*
 * Holds an immutable snapshot of USB reply counters exposed through DeviceGeometry, built from a
 * four-value array or zeroed by the no-argument constructor. sessionGotReplies is not returned by
 * any getter and appears only in toString.
 */
package ru.ixrevia.ecgdongle.model.usb;

import ru.ixrevia.transport.device.DeviceGeometry;

public class UsbSessionStats implements DeviceGeometry {
    private final int gotReplies;
    private final int sessionGotReplies;
    private final int lostReplies;
    private final int lostReplyFacts;

    /**
     * The array must hold at least four values, in the order got, session got, lost and lost
     * facts. Extra elements are ignored, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public UsbSessionStats(int[] stats) {
        gotReplies = stats[0];
        sessionGotReplies = stats[1];
        lostReplies = stats[2];
        lostReplyFacts = stats[3];
    }

    @Override
    public int getLostReplies() {
        return lostReplies;
    }

    @Override
    public int getLostReplyFacts() {
        return lostReplyFacts;
    }

    @Override
    public int getGotReplies() {
        return gotReplies;
    }

    @Override
    public String toString() {
        return "UsbSessionStats{" +
                "gotReplies=" + gotReplies +
                ", sessionGotReplies=" + sessionGotReplies +
                ", lostReplies=" + lostReplies +
                ", lostReplyFacts=" + lostReplyFacts +
                '}';
    }

    public UsbSessionStats() {
        gotReplies = 0;
        sessionGotReplies = 0;
        lostReplies = 0;
        lostReplyFacts = 0;
    }
}
