/*
 * Builds a Series for a 400 by 800 px view from the demo channel and pushes points through the
 * matrices MatrixSet.Segment computes, using Matrix.multiplyMV. The sweep tests set a
 * ChartRenderer's private cursor and atEnd fields by reflection, call its private updateSegments,
 * and read the segments it fills. A shadow of GLES20 records float-array uniform uploads, so the
 * fader given to the trace, label and dot programs can be compared.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.channel.ChannelState;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.SweepCalculator;
import ru.ixrevia.common.cardiogram.gl.FrameStats;
import ru.ixrevia.common.cardiogram.gl.program.FeatureDotProgram;
import ru.ixrevia.common.cardiogram.gl.program.FeatureLabelProgram;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.program.ZoomAaFadedLineProgram;
import ru.ixrevia.common.cardiogram.gl.render.ChartRenderer;
import ru.ixrevia.common.cardiogram.gl.series.Series;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * Where the trace lands: the series lays the sweep's slots across the view (one sample per step
 * at the chosen speed) and stacks the leads' bands downward; each lead's matrix is zoom ·
 * projection · band · sweep transform.
 */
@RunWith(RobolectricTestRunner.class)
public class MatrixSetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The demo dongle's channel; the step width asserted below pins its rate at 1000 samples per
     * second.
     */
    private final ChannelState channel = new ChannelState(new DemoSettings(new DemoDeviceSettings(2),
            new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
    private final StreamBuffer stream = new StreamBuffer(channel);

    private Series layOut(boolean[] shown) {
        // 25 is the paper speed in mm/s, as the step width below shows; only the leads flagged in
        // shown are laid out.
        CardiogramParams params = new CardiogramParams(stream, 25, 10f, shown, false, false, false);
        Series series = new Series(channel);
        series.configure(context.getResources().getDisplayMetrics(), params, 400, 800);
        return series;
    }

    /**
     * Treats (x, y) as a point with w 1; entries [0] and [1] of the result are its clip
     * coordinates.
     */
    private static float[] apply(float[] matrix, float x, float y) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix, 0, new float[]{x, y, 0, 1}, 0);
        return out;
    }

    @Test
    public void slotsSpanTheViewAndLeadsStackDownward() {
        boolean[] shown = new boolean[channel.getOutputLeads().length];
        Arrays.fill(shown, true);
        Series series = layOut(shown);
        float step = series.getStepWidth();
        // 25 mm/s at 1000 Hz: 0.0025 cm per sample; whole samples fill the 400 px width.
        assertEquals(0.0025f, step, 1e-7f);
        float widthCm = 400 * series.getScaleX();
        // The visible width is a whole number of steps: at most the view's width in cm, and less
        // than one step short of it.
        assertTrue(series.getVisibleWidth() <= widthCm && series.getVisibleWidth() > widthCm - step);
        assertEquals(series.getColumns() * step, series.getVisibleWidth(), 1e-4f);

        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // Two segments, each holding one matrix per lead; the index into mvp is the lead.
        MatrixSet set = new MatrixSet(2, shown.length);
        // An identity projection and zoom leave only the series' own band and sweep transforms.
        set.matrices[0].computeMatrices(identity, identity, series, shown);
        float[][] mvp = mvp(set.matrices[0]);
        int columns = series.getColumns();
        // Slot 0 at the left edge, the last slot at the right edge, on every lead.
        assertEquals(-1f, apply(mvp[2], 0, 0)[0], 1e-4f);
        assertEquals(1f, apply(mvp[2], columns * step, 0)[0], 1e-4f);
        // columns / 2 is integer division, so the midpoint may be one step off, which is 2 /
        // columns in clip units.
        assertEquals(0f, apply(mvp[2], columns / 2 * step, 0)[0], 2f / columns);
        // Lead 0's zero line is 2 cm below the top, the next one a band (4 cm) and a gap lower.
        float cmInClip = 2f / (800 * series.getScaleY());
        assertEquals(1f - 2 * cmInClip, apply(mvp[0], 0, 0)[1], 1e-4f);
        // The next lead's zero line is 4.05 cm lower: a 4 cm band plus a 0.05 cm gap.
        assertEquals(-4.05f * cmInClip, apply(mvp[1], 0, 0)[1] - apply(mvp[0], 0, 0)[1], 1e-4f);

        // Zoomed 2x about the view's centre: the centre stays, the edges move out.
        float[] zoom = new float[16];
        Matrix.setIdentityM(zoom, 0);
        Matrix.scaleM(zoom, 0, 2, 2, 1);
        set.matrices[0].computeMatrices(identity, zoom, series, shown);
        // Scaling about the clip origin, which is the view's centre, moves slot 0 from -1 to -2.
        assertEquals(-2f, apply(mvp(set.matrices[0])[2], 0, 0)[0], 1e-4f);

        // Leads not shown leave no gap: lead 2 moves up to where lead 1 was.
        boolean[] some = new boolean[shown.length];
        some[0] = some[2] = true;
        Series fewer = layOut(some);
        // With only leads 0 and 2 shown, lead 2 takes the band that lead 1 had when all leads were
        // shown.
        assertEquals(fewer.getSample(2).getMax(), series.getSample(1).getMax(), 1e-5f);
    }

    @Test
    public void sweepDrawsTheCurrentPassUpToTheCursorAndTheOldOneAfterTheGap() {
        boolean[] shown = new boolean[channel.getOutputLeads().length];
        Arrays.fill(shown, true);
        Series series = layOut(shown);
        ChartRenderer chart = new ChartRenderer(new ProgramCache(context), new FrameStats());
        chart.setData(series, new SweepCalculator(stream, new FrameStats()), new ChartAtlas(context, series.getLeads()),
                Theme.forTheme(Theme.ThemeKind.Gray, 5));
        // Scrolling is off, so updateSegments produces the split into a current and an old pass
        // that is checked below.
        chart.setScrolling(false);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);

        // First pass: nothing of an older pass is on screen.
        MatrixSet segments = sweepAt(chart, 100, true, identity, shown);
        // On the first pass with the cursor at 100, segment 0 runs up to slot 99 and segment 1
        // stays off.
        assertTrue(segments.matrices[0].landscape);
        assertEquals(0, segments.matrices[0].width);
        assertEquals(99, segments.matrices[0].height);
        assertFalse(segments.matrices[1].landscape);

        // Later passes: the old pass resumes 0.3 cm (120 samples) after the cursor.
        segments = sweepAt(chart, 100, false, identity, shown);
        // The gap of 0.3 cm at 0.0025 cm per sample is 120 samples, so the old pass starts at 100
        // + 120 = 220 and runs to the last column.
        assertTrue(segments.matrices[1].landscape);
        assertEquals(220, segments.matrices[1].width);
        assertEquals(series.getColumns(), segments.matrices[1].height);
    }

    /**
     * The old pass is erased ahead of the sweep cursor: the trace, the feature letters and the
     * feature dots all get the fader that carries the cursor.
     */
    @Test
    @Config(shadows = MatrixSetTest.UniformGl.class)
    public void featureDotsFadeAheadOfTheCursorLikeTraceAndLabels() throws Exception {
        boolean[] shown = new boolean[channel.getOutputLeads().length];
        Arrays.fill(shown, true);
        Series series = layOut(shown);
        ChartRenderer chart = new ChartRenderer(new ProgramCache(context), new FrameStats());
        chart.setData(series, new SweepCalculator(stream, new FrameStats()), new ChartAtlas(context, series.getLeads()),
                Theme.forTheme(Theme.ThemeKind.Gray, 5));
        // Puts the cursor at slot 100 directly, since the test draws no frame.
        java.lang.reflect.Field cursor = ChartRenderer.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        cursor.setInt(chart, 100);
        chart.setScrolling(false);
        java.lang.reflect.Field params = ChartRenderer.class.getDeclaredField("renderParams");
        params.setAccessible(true);
        // The renderer's renderParams object is the fader that all three programs receive.
        ViewBounds fader = (ViewBounds) params.get(chart);

        ZoomAaFadedLineProgram trace = new ZoomAaFadedLineProgram(context, false);
        // Distinct uniform locations keep the three uploads apart in UniformGl's map.
        trace.faderLocation = 1;
        trace.setFader(fader);
        FeatureLabelProgram labels = new FeatureLabelProgram(context);
        labels.faderLocation = 2;
        labels.draw(GLES20.GL_TEXTURE0, fader, new float[6]);
        FeatureDotProgram dots = new FeatureDotProgram(context);
        dots.faderLocation = 3;
        dots.draw(GLES20.GL_TEXTURE0, fader, new SmoothingFilter(5f), new float[5]);

        float[] traceFader = UniformGl.uploaded.get(1);
        // The fader's first value is the cursor's x: 100 steps of 0.0025 cm, which is 0.25 cm.
        assertEquals(100 * series.getStepWidth(), traceFader[0], 1e-6f);
        assertEquals(1f, traceFader[3], 0);
        // The label and dot programs must upload exactly the same values as the trace.
        assertTrue(Arrays.equals(traceFader, UniformGl.uploaded.get(2)));
        assertTrue(Arrays.equals(traceFader, UniformGl.uploaded.get(3)));
    }

    /**
     * GLES20 keeping the float array uniforms uploaded, by location.
     */
    @Implements(GLES20.class)
    public static class UniformGl {
        /**
         * Static and shared by every test in the class; each test reads back only the locations it
         * wrote.
         */
        static final Map<Integer, float[]> uploaded = new HashMap<>();

        @Implementation
        protected static void glUniform1fv(int location, int count, float[] v, int offset) {
            // Keeps a copy of just the uploaded range, so later writes to the caller's array do
            // not change the record.
            uploaded.put(location, Arrays.copyOfRange(v, offset, offset + count));
        }
    }

    /**
     * Sets the cursor and the first-pass flag, runs the private updateSegments with the given
     * zoom, and returns the MatrixSet it wrote.
     */
    private static MatrixSet sweepAt(ChartRenderer chart, int cursor, boolean firstPass, float[] zoom, boolean[] shown) {
        try {
            java.lang.reflect.Field c = ChartRenderer.class.getDeclaredField("cursor");
            c.setAccessible(true);
            c.setInt(chart, cursor);
            java.lang.reflect.Field end = ChartRenderer.class.getDeclaredField("atEnd");
            end.setAccessible(true);
            end.setBoolean(chart, firstPass);
            java.lang.reflect.Method update = ChartRenderer.class.getDeclaredMethod("updateSegments", float[].class, boolean[].class);
            update.setAccessible(true);
            update.invoke(chart, zoom, shown);
            java.lang.reflect.Field segments = ChartRenderer.class.getDeclaredField("segments");
            segments.setAccessible(true);
            return (MatrixSet) segments.get(chart);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }

    private static float[][] mvp(MatrixSet.Segment segment) {
        try {
            // The per-lead matrices a segment holds after computeMatrices, indexed by lead.
            java.lang.reflect.Field f = MatrixSet.Segment.class.getDeclaredField("mvp");
            f.setAccessible(true);
            return (float[][]) f.get(segment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
