/*
 * Keeps ECG annotation tags keyed by position on a circular range of totalWidth positions, and
 * draws visible ones as coloured circles, with a white letter box for P, Q, R, S and T peaks.
 * setParams must run first: it sets the step, the range size, the column limit and the pixel
 * factors, and clears all stored tags. storeAnnotations overwrites the span a batch covers, and
 * drawAnnotations relies on the SparseArray keeping keys sorted to stop at the first tag past the
 * visible end.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;
import ru.ixrevia.common.ChartDefaults;
import ru.ixrevia.common.buffer.ReadBatch;

public class PeakAnnotationRenderer {
	final SparseArray annotations = new SparseArray();
	PageLayout params;

	Paint paint = new Paint();
	Rect textBounds = new Rect();
	RectF boundsRect = new RectF();

	private int totalWidth;
	private int stepSamples;
	private int detailLevel;
	private float pixelsPerSample;
	private float pixelsPerUnit;

	private final float padding;
	private final float circleRadius;
	private final float textSize;
	private final float radius;

	public PeakAnnotationRenderer(CardiogramConfig scale) {
		// Sizes follow density: 2 gives a 6 px circle, 24 px text and 4 px padding.
		this.radius = scale.getDensityScale();
		this.circleRadius = 3.0f * radius;
		this.textSize = 12.0f * radius;
		this.padding = 2.0f * radius;

		paint.setTextSize(textSize);
		paint.setStrokeWidth(1.1f * radius);
		paint.setAntiAlias(true);
	}

	// Stores the batch tags at their positions; positions past totalWidth wrap to the start.
	void storeAnnotations(ReadBatch batch, int colIndex,
			int sampleIdx) {
		int startPos = colIndex * stepSamples + sampleIdx;
		int endPos = batch.count + startPos;
		int deletePos;

		if (endPos < totalWidth) {
			deletePos = endPos;
		} else {
			// Start 950 with 100 samples in a 1000-wide range gives end 1050 and deletePos 50:
			// keys from 950 up and below 50 are cleared, then tags land at 950–999 and 0–49.
			deletePos = endPos - totalWidth;
		}

		if (endPos < totalWidth) {
			for (int i = 0; i < annotations.size(); ++i) {
				int coord = annotations.keyAt(i);
				if (coord >= startPos && coord < endPos) {
					annotations.delete(coord);
					// Steps back so the entry that moves into this index after a delete is not
					// skipped.
					i--;
				}
			}

			for (int i = 0; i < batch.count; ++i) {
				if (batch.tags[i] != null) {
					annotations.append(startPos + i, batch.tags[i]);
				}
			}
		} else {
			for (int i = 0; i < annotations.size(); ++i) {
				int coord = annotations.keyAt(i);
				if (coord >= startPos || coord < deletePos) {
					annotations.delete(coord);
					i--;
				}
			}

			for (int i = 0; i < batch.count; ++i) {
				if (batch.tags[i] != null) {
					int pos = startPos + i;
					if (pos >= totalWidth) pos -= totalWidth;
					annotations.append(pos, batch.tags[i]);
				}
			}
		}
	}

	void drawAnnotations(Canvas canvas, LeadPath layer,
			int colStart, int colEnd, RectF clipRect, Matrix path, int detail) {
		float dummy[] = new float[2];

		float ppu = pixelsPerSample;

		int startUnit = (int) (clipRect.left / ppu);
		int endUnit = (int) (clipRect.right / ppu + 1);
		// The end column is capped at the column limit set by setParams.
		if (endUnit > detailLevel) endUnit = detailLevel;

		int startDrawPos = startUnit * stepSamples;
		int endDrawPos = endUnit * stepSamples;

		int rangeStart = colStart * stepSamples;
		int rangeEnd = colEnd * stepSamples;
		LineSeries series = layer.polyline;

		for (int i = 0; i < annotations.size(); ++i) {
			int pos = annotations.keyAt(i);

			if (pos < startDrawPos) continue;
			// Skips the span being written, which drawLayer in LeadRenderer passes as sampleIndex
			// to sampleIndex plus step, in columns.
			if (pos > rangeStart && pos <= rangeEnd) continue;
			if (pos > endDrawPos) return;

			Object object = annotations.valueAt(i);

			if (!(object instanceof EcgAnnotation)) continue;

			dummy[1] = series.getY(pos/1);
			// x is the position times pixelsPerUnit (width 200 with multiplier 100 gives 2 px
			// each), y is the trace value there; the matrix then maps both to the screen.
			dummy[0] = pos * pixelsPerUnit;

			path.mapPoints(dummy);
			EcgAnnotation ann = (EcgAnnotation) object;

			paint.setColor(ChartDefaults.plotColors[ann.ordinal()]);
			canvas.drawCircle(dummy[0], dummy[1], circleRadius, paint);

			switch (ann) {
			case PWAVE_PEAK:
				drawLabel(canvas, "P", dummy[0], dummy[1], 1);
				break;
			case QPEAK_BIG:
			case QPEAK_SMALL:
				// Q labels use align 3, which moves the box left by the text width and down by its
				// height; the others keep the box's lower left corner at the point.
				drawLabel(canvas, "Q", dummy[0], dummy[1], 3);
				break;
			case RPEAK_BIG:
			case RPEAK_SMALL:
				drawLabel(canvas, "R", dummy[0], dummy[1], 1);
				break;
			case SPEAK_BIG:
			case SPEAK_SMALL:
				drawLabel(canvas, "S", dummy[0], dummy[1], 1);
				break;
			case TWAVE_PEAK:
				drawLabel(canvas, "T", dummy[0], dummy[1], 1);
				break;
			default:
				break;

			}
		}
	}

	void drawLabel(Canvas canvas, String string, float x, float y, int align) {
		int len = string.length();
		paint.getTextBounds(string, 0, len, textBounds);

		switch (align) {
		case 1:
			break;
		case 2:
			y += textBounds.height();
			break;
		case 3:
			x -= textBounds.width();
			y += textBounds.height();
			break;
		default:
			break;
		}

		boundsRect.left = x;
		boundsRect.right = x + textBounds.width() + 2 * padding;
		boundsRect.bottom = y;
		// The box adds padding on every side, and the text baseline sits padding above the box
		// bottom.
		boundsRect.top = y - textBounds.height() - 2 * padding;

		paint.setColor(0xFFFFFFFF);
		canvas.drawRoundRect(boundsRect, padding, padding, paint);

		paint.setColor(0xFF000000);
		canvas.drawText(string, x + padding, y - padding, paint);
	}

	public void setParams(PageLayout params) {
		this.params = params;
		stepSamples = params.multiplier;
		totalWidth = params.getPageCount() * stepSamples;
		detailLevel = params.pageCount;
		pixelsPerSample = params.getWidth();
		pixelsPerUnit = pixelsPerSample / params.multiplier;
		this.annotations.clear();
	}

}
