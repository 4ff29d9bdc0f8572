/*
 * Draws a TraceBuffer's series onto a bound canvas and feeds that buffer from a stream.
 * advanceSamples asks the buffer for the requested number of steps, through produceMixed when
 * there is a single lead source and produce otherwise. bindCanvas must precede drawLayer, which
 * draws one series under the view matrix, and release drops the canvas.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import ru.ixrevia.common.buffer.StreamBuffer;

public class TraceRenderer {
	final TraceBuffer layers;
	final int layerCount;

	RectF clipRect;

	CardiogramConfig scale;

	float zoom;
	float strokeWidth;

	Paint linePaint = new Paint();
	Paint shadowPaint = new Paint();

	private final boolean smooth;
	private final int mode;

	int startSample;
	int endSample;

	Canvas canvas;

	public TraceRenderer(StreamBuffer buffer, CardiogramConfig scale,
			int startSample, int endSample, boolean smooth, int mode) {

		this.layers = new TraceBuffer(buffer, scale);
		this.layerCount = layers.leadSources.length;
		this.smooth = smooth;
		this.startSample = startSample;
		this.endSample = endSample;
		this.scale = scale;

		initPaints(scale.getDensityScale());
		this.mode = mode;
	}

	public void drawLayer(int layerIndex, Matrix viewMatrix) {
		canvas.save();

		canvas.concat(viewMatrix);
		layers.series[layerIndex].draw(canvas, linePaint);

		canvas.restore();
	}

	public void release() {
		this.canvas = null;
	}

	void initPaints(float densityScale) {
		this.strokeWidth = densityScale;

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

	public int advanceSamples(int steps, StreamBuffer buffer) {
		int advanced = 0;

		if (layerCount == 1) {
			// Loops until enough steps are made or the stream is empty, so the result can be below
			// steps: 100 asked, 60 then 40 produced, returns 100.
			while (advanced < steps && buffer.getAvailable() > 0) {
				advanced += layers.produceMixed(steps - advanced);
			}
		} else {
			while (advanced < steps && buffer.getAvailable() > 0) {
				advanced += layers.produce(steps - advanced);
			}
		}
		return advanced;
	}

	public void bindCanvas(Canvas canvas, RectF clipRect, float zoom) {
		this.canvas = canvas;
		this.zoom = zoom;
		// Zoom 16 divides by 8, giving 0.225 × density instead of the 1.5× set in initPaints.
		this.linePaint.setStrokeWidth((float) (strokeWidth * 1.8 / Math.pow(
				zoom, 0.75)));
		this.clipRect = clipRect;
	}

}
