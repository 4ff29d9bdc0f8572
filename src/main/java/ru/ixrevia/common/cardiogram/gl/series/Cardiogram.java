/*
 * Holds the on-screen layout of a multi-lead cardiogram. It takes the leads from the channel's
 * processor and keeps one vertically stacked band per lead. After configure it knows how many
 * samples fit across the view and how world units map to pixels and clip space. configure must run
 * before the projection, scales or sizes are used, and layout restacks the bands whenever the lead
 * selection changes.
 */
package ru.ixrevia.common.cardiogram.gl.series;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import app.channel.ChannelState;
import app.dongle.signal.Lead;

import ru.ixrevia.common.cardiogram.CardiogramParams;

public class Cardiogram {

    final SampleArray samples;
    private boolean labelsShown;
    private int speed;
    private float voltageScale;
    private DisplayMetrics metrics;
    private int width;
    private int height;
    private float visibleWidth;
    private Lead[] leads;
    private final ChannelState channel;
    private float pxPerMmX;
    private float pxPerMmY;
    private float stepWidth;
    private final boolean clipX = true;
    private final boolean clipY = true;

    int columns;
    int stepCount;
    private final float[] projection = new float[16];
    private final float[] inverse = new float[16];

    private int activeCount = 0;

    public Cardiogram(ChannelState channel) {
        this.channel = channel;
        leads = channel.getProcessor().getOutputLeads();
        samples = new SampleArray(leads.length);
        // Initial stacking of every lead, 0.05 apart, before any size is known.
        samples.stack(null, 0.05f);
    }

    public void configure(DisplayMetrics metrics, CardiogramParams params, int width, int height) {
        this.metrics = metrics;
        labelsShown = params.showLabels;
        speed = params.speed;
        voltageScale = params.voltageScale;
        this.width = width;
        this.height = height;

        // With labels shown the physical dpi is used; otherwise the nominal 160 per density unit.
        float hdpi = labelsShown
                ? metrics.xdpi
                : 160.0f * metrics.density;
        float vdpi = labelsShown
                ? metrics.ydpi
                : 160.0f * metrics.density;
        // pixels per millimetre
        pxPerMmX = hdpi / 25.4f;
        pxPerMmY = vdpi / 25.4f;

        // World width of one sample is speed divided by 10, over the sample rate of the first of
        // channel.leads. Example: speed 25 and rate 500 give 0.005; a 1080 px view at 10 px/mm
        // spans 10.8 units, so there are 2160 columns.
        stepWidth = (float) ((speed / 10f) / channel.leads[0].getRate());
        columns = (int) ((width / pxPerMmX / 10f) / stepWidth);
        visibleWidth = stepWidth * columns;
        // Maps x from 0 to visibleWidth, and y from minus the view height in world units up to 0,
        // onto clip space, so y runs downward from 0 at the top edge.
        Matrix.orthoM(projection, 0, 0.0f, visibleWidth, -height / pxPerMmY / 10, 0.0f, -1.0f, 1.0f);
        // inverse maps clip coordinates back to pixels of the width by height view.
        Matrix.orthoM(inverse, 0, 0.0f, width, 0f, height, -1.0f, 1.0f);
        Matrix.invertM(inverse, 0, inverse, 0);

        // A lone lead is stretched to the full view height when that height exceeds its span,
        // which starts at 4.
        if (leads.length == 1) {
            if ((height / pxPerMmY / 10) > samples.items[0].getSpan()) {
                samples.items[0].setRange(0f, -(height / pxPerMmY / 10));
            }
        }

        layout(params.selectedLeads);
        // Number of samples spanning 0.7 world units, for example 140 at 0.005 per sample.
        stepCount = (int) (0.7f / stepWidth);
    }


    public DisplayMetrics getMetrics() {
        return metrics;
    }

    public float getScreenMin(int i) {
        return samples.items[i].screenMin;
    }

    public float[] getMatrix(int i) {
        return samples.items[i].matrix;
    }

    public SeriesSample getSample(int i) {
        return samples.items[i];
    }

    public float getScreenMax(int i) {
        return samples.items[i].screenMax;
    }

    public Lead[] getLeads() {
        return leads;
    }

    public float getMaxY() {
        return samples.maxY;
    }

    public float getVisibleWidth() {
        return visibleWidth;
    }

    public float getMinY() {
        return samples.minY;
    }

    public float getScaleX() {
        return (1f / 10f) / pxPerMmX;
    }

    public float getScaleY() {
        return (1f / 10f) / pxPerMmY;
    }

    public RectF getBounds(RectF dst, boolean[] selectedLeads) {
        if (dst == null) {
            dst = new RectF();
        }
        float minY = samples.lastMin(selectedLeads);
        dst.left = -1f;
        dst.top = 1f;
        dst.right = 1f;
        // Clip-space y of the bottom of the lowest selected band, using the projection's y scale
        // and translation; with no lead selected, -1 is projected instead.
        dst.bottom = minY * projection[5] + (projection[13]);
        return dst;
    }

    public float[] getProjection() {
        return projection;
    }

    public ChannelState getChannel() {
        return channel;
    }

    public float getStepWidth() {
        return stepWidth;
    }

    public int getColumns() {
        return columns;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public float getVoltageUnit() {
        return (1f / 10f) / voltageScale;
    }

    public void layout(boolean[] selected) {

        samples.apply(selected, true, projection);
    }

    public boolean isClipX() {
        return clipX;
    }

    public boolean isClipY() {
        return clipY;
    }
}
