/*
 * Stores interval samples in a growable array with a running total, plus cursors that each track
 * the sum from their index to the end. add updates every cursor, so setCursors must run before the
 * first add. trimTo drops the oldest samples, shifts the array down, moves each cursor with it,
 * and adds the removed total to archivedTotal.
 */
package ru.ixrevia.common.rhythm.estimate;

public class SampleBuffer {
    int size ;
    double[] samples = new double[60 * 2];
    BufferCursor[] cursors;
    int archivedTotal = 0;
    double sum = 0;
    public void add(double s) {
        // grow enlarges the array only when size + 1 exceeds its length, so the array fills
        // completely first; a length of 120 becomes 242 on the 121st add.
        if (size + 1 >= samples.length) {
            grow(size + 1);
        }
        samples[size++] = s;
        sum += s;
        for(int i = 0; i < cursors.length; i++) {
            BufferCursor cursor = cursors[i];
            // The compound assignment narrows each sum back to int, dropping any fraction.
            cursor.windowSum += s;
        }
    }

    void grow(int newSize) {
        if (newSize > samples.length) {
            double[] ss2 = new double[newSize * 2];
            System.arraycopy(samples, 0, ss2, 0, samples.length);
            samples = ss2;
        }
    }

    public int scanTotal() {
        int sum = 0;
        for(int i = 0; i < size; i++) {
            sum += samples[i];
        }
        return sum;
    }

    public void trimTo(int i) {
        // A non-positive target empties the buffer and moves the whole sum to archivedTotal.
        if (i <= 0) {
            archivedTotal += sum;
            size = 0;
            sum = 0;
        } else {
            if (i >= sum) {
                return;
            }
            // drop the oldest samples so that roughly i remains
            double tsum = sum - i;
            double removed = 0;
            int idx = 0;
            for (; idx < size; idx++) {
                double cstep = samples[idx];
                tsum -= cstep;
                if (tsum <= 0) {
                    break;
                }
                removed += cstep;
            }
            for (int ci = 0; ci < cursors.length; ci++) {
                BufferCursor bufferCursor = cursors[ci];
                // Cursors behind the cut advance first so their sums lose the dropped samples,
                // then their indexes shift down by idx to match the moved array.
                while (bufferCursor.index < idx) {
                    bufferCursor.advance();
                }
                bufferCursor.index -= idx;
            }
            sum -= removed;
            archivedTotal += removed;
            size -= idx;
            System.arraycopy(samples, idx, samples, 0, size );
        }
    }

    public void setCursors(BufferCursor[] cursors) {
        this.cursors = cursors;
    }

    public static class BufferCursor {
    int index = 0;
    int windowSum =0;
    SampleBuffer buffer;

        public BufferCursor(SampleBuffer buffer) {
            this.buffer = buffer;
        }

        public boolean advance() {
            if (index < buffer.size) {
            windowSum -= buffer.samples[ index];
            index++;
            return true;
        } else {
            return false;
        }
    }

    public double average() {
        // Returns a non-finite value when the cursor is at the end of the buffer.
        return windowSum / (double) (buffer.size - index);
    }

    /**
     * Rebuilds windowSum from scratch over the last i samples, or over all samples if there are
     * fewer.
     */
    public void setWindow(int i) {
        windowSum = 0;
        index = buffer.size - i;
        if (index < 0) {
            index = 0;
        }
        for(int lidx = index; lidx < buffer.size; lidx ++) {
            windowSum += buffer.samples[lidx];
        }
    }
}
}
