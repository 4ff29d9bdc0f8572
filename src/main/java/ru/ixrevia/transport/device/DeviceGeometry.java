package ru.ixrevia.transport.device;

/**
 * Reply counters of one device session.
 */
public interface DeviceGeometry {
    int getLostReplies();
    int getLostReplyFacts();
    int getGotReplies();
}
