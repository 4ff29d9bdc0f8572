/*
 * Draws one lead's trace, held by a TraceDrawer, as a sweep: the trace is drawn up to the current
 * write position and resumes stepSamples later, leaving a gap. configure sets the sample window
 * and derives stepSamples and totalSamples. bindCanvas must be called before drawBlock, which
 * reads canvas, clipRect and detailLevel, and release drops the canvas. drawBlock draws under the
 * view matrix, then optionally the annotations in their own save and restore.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import ru.ixrevia.common.buffer.StreamBuffer;

public class LeadRenderer {
	final TraceDrawer layers;
	RectF clipRect;

	CardiogramConfig scale;

	float zoom;
	float lineWidth;

	Paint linePaint = new Paint();
	Paint shadowPaint = new Paint();

	private final int mode;
	private final boolean highQuality;

	int detailLevel;
	int totalSamples;
	int stepSamples;

	int startSample;
	int endSample;

	Canvas canvas;

	public LeadRenderer(StreamBuffer buffer, CardiogramConfig scale,
			int startSample, int endSample, boolean hqRender, int mode) {

		this.layers = new TraceDrawer(buffer, hqRender);

		this.highQuality = hqRender;

		this.configure(scale, startSample, endSample);
		initPaints(scale.getDensityScale());

		this.mode = mode;
	}

	// Draws the trace around the current write position, leaving a gap of stepSamples after it.
	private void drawRange(int layerIndex) {
		int splitPoint = layers.getSampleIndex();
		// A write position of 0 counts as the end, so the whole trace is drawn as one piece; with
		// 1000 columns, position 400 and step 50, it draws 0–400 and 450–1000.
		if (splitPoint == 0) splitPoint = totalSamples;

		if (splitPoint > 0) {
			layers.paths[layerIndex].drawPath(canvas, 0, splitPoint,
					linePaint, shadowPaint, clipRect, detailLevel);
		}

		if (splitPoint + stepSamples < totalSamples) {
			layers.paths[layerIndex].drawPath(canvas, splitPoint + stepSamples,
					totalSamples, linePaint, shadowPaint, clipRect, detailLevel);
		}
	}

	public void drawLayer(int layerIndex, Matrix viewMatrix) {
		LeadPath layer = layers.paths[layerIndex];

		layers.scheduler.drawAnnotations(canvas, layer,
				layers.sampleIndex,
				layers.sampleIndex + stepSamples,
				clipRect, viewMatrix, detailLevel);
	}

	public void drawBlock(int layerIndex, int blockIndex,
			boolean drawAnnotations, Matrix viewMatrix) {
		canvas.save();

		canvas.concat(viewMatrix);
		drawRange(layerIndex);

		canvas.restore();

		if (drawAnnotations) {
			canvas.save();
			drawLayer(layerIndex, viewMatrix);
			canvas.restore();
		}
	}

	public void release() {
		this.canvas = null;
	}

	void initPaints(float densityScale) {
		this.lineWidth = densityScale;

		linePaint.setColor(0xFF000040);
		linePaint.setStrokeWidth(1.5f * densityScale);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.MITER);
		linePaint.setAntiAlias(true);

		shadowPaint.setColor(0xA0000040);
		shadowPaint.setStrokeWidth(2 * densityScale);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setAntiAlias(true);
	}

	public void configure(CardiogramConfig scale, int start, int end) {
		this.layers.start(scale, start);

		this.startSample = start;
		this.endSample = end;
		this.scale = scale;

		// getScale gives 2.0 at 500 Hz without decimation, so stepSamples is 100 divided by the
		// geometry multiplier.
		this.stepSamples = (int) (200.0 / scale.getScale()
				/ layers.geometry.getMultiplier());
		this.totalSamples = layers.getColumns();
	}

	public void bindCanvas(Canvas canvas, RectF clipRect, float zoom) {
		this.canvas = canvas;
		this.zoom = zoom;

		// Replaces the 1.5× width from initPaints: zoom 1 gives 1.8× density, zoom 16 gives
		// 0.225×.
		this.linePaint.setStrokeWidth((float) (lineWidth * 1.8 / Math.pow(
				zoom, 0.75)));

		this.clipRect = clipRect;
		// Level 2 when zoomed past 3 or not high quality, 1 when zoomed past 2, else 0.
		this.detailLevel = 0;
		if (zoom > 3f || !highQuality) this.detailLevel = 2;
		else if (zoom > 2f) this.detailLevel = 1;
	}

}
