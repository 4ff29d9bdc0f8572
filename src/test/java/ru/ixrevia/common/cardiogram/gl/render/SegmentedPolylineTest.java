package ru.ixrevia.common.cardiogram.gl.render;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.UUID;

import app.channel.ChannelState;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.gl.series.Series;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * The thick trace's vertex ring: each frame uploads the points of its samples (and the joint
 * before them) into the slots they occupy; only a frame that reaches the last slot also writes
 * the wrap copy at slot 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SegmentedPolylineTest.BufferGl.class)
public class SegmentedPolylineTest {

    @Test
    public void frameEndingBeforeTheLastSlotWritesOnlyItsOwnSlots() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChannelState channel = new ChannelState(new DemoSettings(new DemoDeviceSettings(2),
                new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
        boolean[] shown = new boolean[channel.getOutputLeads().length];
        Arrays.fill(shown, true);
        Series series = new Series(channel);
        series.configure(context.getResources().getDisplayMetrics(),
                new CardiogramParams(new StreamBuffer(channel), 25, 10f, shown, false, false, false), 400, 800);
        // Slots 0..10, five (x, y) vertices = 40 bytes per point.
        SegmentedPolyline line = new SegmentedPolyline(100, series, 0.096f, 11, 1f);

        // Samples in slots 8 and 9, with the joint at slot 7: bytes 280 up to 400.
        BufferGl.end = 0;
        line.uploadRange(1, new float[]{1f, 2f}, 2, 8);
        assertEquals(10 * 40, BufferGl.end);
    }

    /**
     * GLES20 keeping the end of the furthest buffer write.
     */
    @Implements(GLES20.class)
    public static class BufferGl {
        static int end;

        @Implementation
        protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
            if (size > 0) end = Math.max(end, offset + size);
        }
    }
}
