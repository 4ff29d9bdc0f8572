package ru.ixrevia.common.cardiogram.gl.model;

/**
 * Ring of ascending sample numbers (one per drawn feature). The entries from the head up to the
 * peak offset belong to the previous sweep, the rest to the current one. modulo is the sweep
 * length in samples: a sweep starts at every multiple of it.
 */
public class IntRingBuffer {
    private final int[] values;
    private final int modulo;
    private int head;
    private int size;
    private int peakOffset = -1;
    private int boundary;

    public IntRingBuffer(int capacity, int modulo) {
        this.values = new int[capacity];
        this.modulo = modulo;
    }

    /**
     * Appends at the tail; a full ring drops its oldest entry.
     */
    public void push(int value) {
        if (values.length == 0) return;
        if (size == values.length) {
            dropHead();
        }
        values[wrapIndex(head + size)] = value;
        size++;
    }

    private void dropHead() {
        head = wrapIndex(head + 1);
        size--;
        if (peakOffset >= 0) peakOffset--;
    }

    /**
     * Drops the entries older than minSample (they left the window). wrapped: the coming batch
     * starts a new sweep, whose first sample is the first multiple of modulo not below minSample.
     */
    public void trimBelow(int minSample, boolean wrapped) {
        if (wrapped && modulo > 0) {
            boundary = Math.floorDiv(minSample + modulo - 1, modulo) * modulo;
        }
        while (size > 0 && values[head] < minSample) {
            dropHead();
        }
    }

    /**
     * Called after a batch of count entries that crossed a sweep start: everything before that
     * batch is now the previous sweep, and so are the batch's entries before the start.
     */
    public void findPeak(int count) {
        int older = size - count;
        peakOffset = older - 1;
        for (int i = Math.max(older, 0); i < size; i++) {
            if (values[wrapIndex(head + i)] < boundary) {
                peakOffset = i;
            } else {
                break;
            }
        }
    }

    /**
     * Ring slot where the next push goes.
     */
    public int tailIndex() {
        return wrapIndex(head + size);
    }

    public int wrapIndex(int index) {
        if (values.length == 0) return 0;
        return index % values.length;
    }

    public int getSize() {
        return size;
    }

    public int getHead() {
        return head;
    }

    /**
     * Offset from the head of the last entry of the previous sweep; -1 when there is none.
     */
    public int getPeakOffset() {
        return peakOffset;
    }
}
