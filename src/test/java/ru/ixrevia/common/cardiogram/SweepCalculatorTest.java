package ru.ixrevia.common.cardiogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import app.channel.ChannelState;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.gl.FrameStats;
import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * The GL cardiogram's clock: each frame takes from the stream the samples due since the last
 * frame (at the channel's sample rate) and places them on the sweep ring, slots 1..width.
 */
@RunWith(RobolectricTestRunner.class)
public class SweepCalculatorTest {
    private static final long MS = 1_000_000L;

    /**
     * The demo dongle's channel (1000 samples per second).
     */
    private final ChannelState channel = new ChannelState(new DemoSettings(new DemoDeviceSettings(2),
            new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
    private final StreamBuffer stream = new StreamBuffer(channel);

    /**
     * Samples first..first+count-1, each of value = its number on every lead.
     */
    private void push(int first, int count, Object tag, int tagAt) {
        float[][] rows = new float[channel.getOutputLeads().length][count];
        for (float[] row : rows) {
            for (int i = 0; i < count; i++) row[i] = first + i;
        }
        Object[] tags = new Object[count];
        if (tag != null) tags[tagAt] = tag;
        stream.writeAll(tags, rows);
    }

    @Test
    public void framesTakeTheDueSamplesOntoTheSweepRing() {
        assertEquals(1000.0, channel.getFirstLead().getRate(), 0);
        Object beat = new Object();
        push(0, 400, beat, 25);
        SweepCalculator sweep = new SweepCalculator(stream, new FrameStats());
        sweep.addSamples(30);
        long t = 5_000 * MS;

        // The first frame only starts the clock.
        SampleWindow window = sweep.advance(t);
        assertEquals(0, window.sampleCount);

        // 20 ms at 1000 Hz: samples 0..19 in slots 1..20.
        window = sweep.advance(t += 20 * MS);
        assertEquals(20, window.sampleCount);
        assertEquals(0, window.startSample);
        assertEquals(1, window.startIndex);
        assertEquals(20, window.writePos);
        assertFalse(window.wrapped);
        assertTrue(window.fresh);
        assertEquals(19f, window.samples[window.samples.length - 1][19], 0);

        // 15 ms more: samples 20..34; the ring of 30 wraps, 34 lands in slot 5.
        window = sweep.advance(t += 15 * MS);
        assertEquals(15, window.sampleCount);
        assertEquals(20, window.startSample);
        assertEquals(21, window.startIndex);
        assertEquals(5, window.writePos);
        assertTrue(window.wrapped);
        assertFalse(window.fresh);
        assertEquals(20f, window.samples[0][0], 0);
        assertSame(beat, window.annotations[5]);
        assertSame(window.annotations, window.anns);

        // A frame without time passing takes nothing and starts after the newest sample.
        window = sweep.advance(t);
        assertEquals(0, window.sampleCount);
        assertEquals(6, window.startIndex);
        assertFalse(window.wrapped);

        // A long gap takes at most 100 samples per frame; the rest follows in the next frames.
        window = sweep.advance(t += 300 * MS);
        assertEquals(100, window.sampleCount);
        assertEquals(35f, window.samples[0][0], 0);
        assertNull(window.annotations[0]);
        window = sweep.advance(t);
        assertEquals(100, window.sampleCount);
        assertEquals(135f, window.samples[0][0], 0);
        window = sweep.advance(t);
        assertEquals(100, window.sampleCount);
        window = sweep.advance(t);
        assertEquals(0, window.sampleCount);

        // A new width restarts the sweep at slot 1.
        sweep.addSamples(50);
        window = sweep.advance(t += 10 * MS);
        assertEquals(10, window.sampleCount);
        assertEquals(1, window.startIndex);
        assertEquals(10, window.writePos);
        assertTrue(window.fresh);
    }
}
