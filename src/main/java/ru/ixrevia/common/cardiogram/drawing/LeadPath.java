/*
 * Keeps one lead's polyline for the live sweep drawn by TraceDrawer. Each time TraceDrawer has fed
 * samples into its SampleBuffer, the matching row is written into the polyline at column
 * sampleIndex × stride as baseline − value × gain, so higher values plot higher on screen.
 * drawPath draws only the columns that are inside the dirty rectangle, inside the requested range
 * and, during the first sweep, already written.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.dongle.signal.Lead;

public class LeadPath {
    final Lead lead;
    final int leadIndex;
    final TraceDrawer drawer;
    final PageLayout geometry;
    final int sampleCount;
    final float pixelsPerSample;
    LineSeries polyline;
    final int stride;

    public LeadPath(PageLayout geometry, Lead lead, TraceDrawer drawer, boolean markedSegments) {
        this.geometry = geometry;
        this.lead = lead;
        this.drawer = drawer;
        // indexOf gives -1 when the lead is not among the config's output leads.
        this.leadIndex = java.util.Arrays.asList(geometry.getConfig().getOutputLeads()).indexOf(lead);
        this.sampleCount = geometry.getPageCount();
        this.pixelsPerSample = geometry.getWidth();
        this.stride = geometry.getMultiplier();
        // There are stride points per column, so the spacing shrinks to match: 500 columns,
        // multiplier 4 and width 2 give 2000 points 0.5 px apart.
        polyline = new LineSeries(sampleCount * geometry.multiplier, pixelsPerSample / geometry.multiplier);
        gain = geometry.getSettings().getPixelsPerMmY();
        baseline = geometry.getSettings().getLeadSpan() - geometry.getSettings().getLeadOffset(lead);
    }

    public void drawPath(Canvas canvas, int a, int b, Paint leadPaint, Paint blackPaint, RectF dirty, int loopCount) {
        // Before the first wrap, columns beyond the current write position hold no data yet.
        if (drawer.cycleCount == 0) {
            b = Math.min(b, drawer.sampleIndex);
        }
        float left = dirty.left;
        // The +1 takes in a column that is only partly covered: right 101 with 2 px per column
        // gives 51.
        int r = (int) (dirty.right / pixelsPerSample + 1);
        if (r > sampleCount) {
            r = sampleCount;
        }
        int first = Math.max(a, (int) (left / pixelsPerSample));
        int last = Math.min(b, r);

        if (last <= first) {
            return;
        }

        // Only a loopCount of 2 draws anything.
        if (loopCount == 2) {
            polyline.drawSegment(canvas, first * stride, last * stride, leadPaint);
        }
    }

    public void fillPoints(int startIndex, SampleBuffer samples) {
        // Column index converted to a point index; the whole row is written from there, one point
        // per value.
        startIndex *= stride;
        float[] yCoords = samples.samples[leadIndex];
        for (int index = 0; index < yCoords.length; index++) {
            polyline.setY(startIndex + index, baseline - yCoords[index] * gain);
        }
    }

    public void appendPoints(int startIndex, SampleBuffer samples) {
        startIndex *= stride;
        float[] yCoords = samples.samples[leadIndex];
        for (int index = 0; index < yCoords.length; index++) {
            polyline.setY(startIndex + index, baseline - yCoords[index] * gain);
        }
    }

    private float baseline;
    private float gain;

}
