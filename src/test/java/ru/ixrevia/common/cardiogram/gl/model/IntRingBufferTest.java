package ru.ixrevia.common.cardiogram.gl.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ring of feature sample numbers behind the feature marks: its slots are the slots of the
 * marks' vertex buffers, and its peak offset splits the previous sweep's marks from the current
 * ones.
 */
public class IntRingBufferTest {

    @Test
    public void ringKeepsTheMarksOfTheWindowAndSplitsTheSweeps() {
        // 5 slots, sweeps of 100 samples.
        IntRingBuffer ring = new IntRingBuffer(5, 100);
        ring.push(10);
        ring.push(40);
        ring.push(80);
        assertEquals(3, ring.tailIndex());
        assertEquals(3, ring.getSize());

        // Window [30, 130): the mark at 10 has left it. The coming batch (120, 125) starts a
        // sweep at 100: marks up to 80 belong to the previous sweep.
        ring.trimBelow(30, true);
        assertEquals(1, ring.getHead());
        assertEquals(2, ring.getSize());
        ring.push(120);
        ring.push(125);
        ring.findPeak(2);
        assertEquals(1, ring.getPeakOffset());

        // The full ring drops its oldest mark, and the slots wrap: 128 goes to slot 0, 130 to 1.
        ring.push(128);
        ring.push(130);
        assertEquals(2, ring.getHead());
        assertEquals(5, ring.getSize());
        assertEquals(0, ring.getPeakOffset());
        assertEquals(2, ring.tailIndex());
        assertEquals(1, ring.wrapIndex(6));

        // A batch that crosses 200 with a mark before and after it.
        ring.trimBelow(150, true);
        assertEquals(0, ring.getSize());
        ring.push(190);
        ring.push(205);
        ring.findPeak(2);
        assertEquals(0, ring.getPeakOffset());
    }
}
