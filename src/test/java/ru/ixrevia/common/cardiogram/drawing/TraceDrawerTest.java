package ru.ixrevia.common.cardiogram.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.LoopSignalSource;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * The Canvas cardiogram on the demo device's stream: one trace per row the renderer lays out
 * (Lead.ALL), each drawn from its own lead's samples, the limb leads computed from II and III.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceDrawerTest {

    @Test
    public void everyLimbLeadRowDrawsItsOwnLead() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelState channel = new ChannelState(new DemoSettings(new DemoDeviceSettings(2),
                new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
        StreamBuffer stream = new StreamBuffer(channel);
        LoopSignalSource source = new LoopSignalSource(context, channel);
        source.start();
        List<SignalBuffer> chunks = new ArrayList<>();
        for (int i = 0; i < 4; i++) chunks.add(source.nextChunk());
        stream.pushAll(chunks);

        // As DrawingCardiogramView.updateRenderParams and CardiogramRenderer2.setSettings build them.
        CardiogramConfig config = new CardiogramConfig(false, channel,
                context.getResources().getDisplayMetrics(), 25, 10f);
        LeadRenderer grid = new LeadRenderer(stream, config, 800, 1200, true, 4);
        TraceDrawer drawer = grid.layers;
        drawer.advance(1000);
        drawer.advance(1000 + 200L * channel.getLeadPeriod());

        assertArrayEquals(Lead.ALL, drawer.leads);
        // Points of the columns written so far.
        int points = drawer.getSampleIndex() * drawer.stride;
        float[][] y = new float[Lead.ALL.length][];
        for (int li = 0; li < Lead.ALL.length; li++) {
            assertEquals(Lead.ALL[li], drawer.paths[li].lead);
            y[li] = new float[points];
            for (int k = 0; k < points; k++)
                y[li][k] = drawer.paths[li].polyline.getY(k) - drawer.paths[li].polyline.getY(0);
        }
        // One pixel scale for all rows: I = II - III, aVF = (II + III) / 2, aVR = III / 2 - II.
        for (int k = 0; k < points; k++) {
            assertEquals(y[1][k] - y[2][k], y[0][k], 2e-3f);
            assertEquals((y[1][k] + y[2][k]) / 2, y[5][k], 2e-3f);
            assertEquals(y[2][k] / 2 - y[1][k], y[3][k], 2e-3f);
        }
        float spread = 0;
        for (int k = 0; k < points; k++) spread = Math.max(spread, Math.abs(y[1][k]));
        assertTrue("lead II is flat", spread > 0.05f);

        // CardiogramRenderer2 draws row i of Lead.ALL from trace i.
        grid.bindCanvas(new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)),
                new RectF(0, 0, 800, 1200), 1f);
        for (int li = 0; li < Lead.ALL.length; li++) grid.drawBlock(li, li, true, new Matrix());
        grid.release();
    }
}
