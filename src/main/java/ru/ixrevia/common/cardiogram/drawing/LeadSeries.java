/*
 * Turns a slice of one lead's raw samples into a polyline for static rendering. fill writes y
 * values, either one point per sample or one averaged point per group of decimation samples, and
 * records how many points are valid. draw strokes exactly those points, and reset empties the
 * series without releasing the polyline.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.dongle.signal.Lead;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;

public class LeadSeries {

    int count;

    final Lead lead;
    final int index;

    LineSeries polyline;

    public LeadSeries(Lead lead, CardiogramConfig config) {
        this.lead = lead;
        // Column of this lead in the recording processor's output.
        this.index = config.getRecording().getProcessor().indexOfLead(lead);
        this.gain = config.getPixelsPerMv();
        // Horizontal step = pixels per mV × decimation × frequency / 1000; for example 10 × 2 ×
        // 500 / 1000 = 10 px per point.
        float horizontalStep = gain * config.getExportSettings().getDecimation()
                * config.getFrequency() / 1000;
        polyline = new LineSeries(config.getOffset(), horizontalStep);
        scale = config.getPixelsPerMmY();
        baseline = config.getLeadSpan() - config.getLeadOffset(lead);
    }

    public void draw(Canvas canvas, Paint rulerPaint) {
        polyline.drawSegment(canvas, 0, count, rulerPaint);
    }

    public void reset() {
        count = 0;
    }

    public void fill(float[] data, int offset, int count,
                     ExportSettings quality) {
        int i;
        switch (quality) {
            case QualityFull:
                for (i = 0; i < count; i++) {
                    polyline.setY(i, baseline - data[offset + i] * scale);
                }
                this.count = count;

                break;
            case QualityDecimateLow:
            case QualityDecimateMed:
                int passes = quality.getDecimation();
                // Integer division drops a trailing partial group: 10 samples with groups of 4
                // give 2 points, and the last 2 samples are ignored.
                int size = count / passes;
                for (i = 0; i < size; i++) {
                    int j = offset + i * passes;
                    int end = j + passes;
                    float sum = 0;
                    for (; j < end; j++) {
                        sum += data[j];
                    }
                    // Each point is the mean of its group, converted to y the same way as full
                    // quality.
                    polyline.setY(i, baseline - sum / passes * scale);
                }
                this.count = size;
                break;
            // Any other quality leaves the point count as it was.
            default:
                break;
        }
    }

    private float scale;
    private float baseline;
    private float gain;

}
