/*
 * Builds and draws the orange background grid behind one lead: vertical lines along time when
 * showSeconds is set, horizontal lines around the lead's baseline when showMv is set, and a darker
 * baseline line. update must run before drawGrid, since the three LineBuffers are created only by
 * rebuildLines; it skips the rebuild when the step and the config's scales, lead span and this
 * lead's offset are unchanged. Lines are sorted by index into minor, side (every 5th) and major
 * (every 10th) buffers, drawn at three stroke widths. drawGrid shifts the canvas left by the
 * scroll offset modulo one major step, so the fixed pattern appears to scroll.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import app.dongle.signal.Lead;

public class GridRenderer {
	final Lead lead;

	final boolean showMv;
	final boolean showSeconds;

	int offsetSamples;
	int stepSamples;

	float bitmapOffset;

	LineBuffer minorGrid;
	LineBuffer majorGrid;
	LineBuffer sideGrid;

	Bitmap bitmap;
	BitmapDrawable bitmapDrawable;

	float scale;

	Paint paint = new Paint();
	private float gridStep;

	private int gridWidth;
	private float baseline;

	final Matrix matrix = new Matrix();
	CardiogramConfig config;
	float alpha = 0;

	public GridRenderer(Lead lead, boolean showSeconds, boolean showMv) {
		this.lead = lead;
		this.showSeconds = showSeconds;
		this.showMv = showMv;
	}

	public void update(CardiogramConfig config, int baseline, int stepSamples,
			float scale) {
		// scale is taken even when nothing is rebuilt, so stroke widths follow it without a
		// rebuild.
		this.scale = scale;

		if (this.config != null && this.stepSamples == stepSamples
				&& !needsRebuild(config)) {
			return;
		}

		this.config = config;
		this.stepSamples = stepSamples;
		this.offsetSamples = baseline;

		// One major step is 10 mm: 10 px/mm gives 100 px.
		gridStep = config.getXPixelsPerMm() * 10f;
		rebuildLines(config);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			bitmapDrawable = null;
		}

		bitmapOffset = 0;
	}

	public void drawGrid(Canvas canvas, float offset, float zoom) {
		canvas.save();

		int roundOffset = (int) offset;
		// Offset 250 with a 100 px step shifts the grid 50 px left; gridWidth adds one step so the
		// right edge stays covered.
		int fst = roundOffset % (int) gridStep;
		matrix.reset();
		matrix.preTranslate(-fst, 0);
		canvas.concat(matrix);
		paint.setColor(0xFFF29429);
		paint.setAntiAlias(true);
		// Widths shrink with the square root of zoom, so zoom 4 halves them.
		float scale = (float) Math.sqrt(zoom);
		paint.setStrokeWidth(this.scale * 0.6f / scale);
		minorGrid.drawLines(canvas, paint);
		paint.setStrokeWidth(this.scale * 1.5f / scale);
		sideGrid.drawLines(canvas, paint);
		paint.setStrokeWidth(this.scale * 2.2f / scale);
		majorGrid.drawLines(canvas, paint);

		paint.setColor(0xFFBC6820);
		canvas.drawLine(0, baseline, gridWidth, baseline, paint);

		canvas.restore();
	}

	boolean needsRebuild(CardiogramConfig other) {
		if (this.config == null) {
			return true;
		}

		if (this.config.getXPixelsPerMm() != other.getXPixelsPerMm()) {
			return true;
		}

		if (this.config.getYPixelsPerMm() != other.getYPixelsPerMm()) {
			return true;
		}

		if (this.config.getLeadSpan() != other.getLeadSpan()) {
			return true;
		}

		Lead lead = this.lead;
		if (lead != null) {
			float oldOffset = this.config.getLeadOffset(lead);
			float newOffset = other.getLeadOffset(lead);

			if (oldOffset != newOffset) {
				return true;
			}
		}

		return false;
	}

	void rebuildLines(CardiogramConfig config) {
		int minorLines = 0;
		int majorLines = 0;
		int sideLines = 0;

		int horzLines = 0;
		int horzMajor = 0;
		int horzMinor = 0;

		int vertUp = 0;
		int vertDown = 0;

		float pixelsPerMm = config.getXPixelsPerMm();
		float pixelsPerHMm = config.getYPixelsPerMm();
		if (lead != null) {
			// offsetSamples serves as the grid's pixel height: baseline sits the lead's offset
			// away from it, vertical lines run from 0 to it, and horizontal lines fill from
			// baseline toward it and toward 0.
			baseline = offsetSamples - config.getLeadOffset(lead);
		}

		int gridWidth = stepSamples + (int) gridStep;
		this.gridWidth = gridWidth;

		if (showSeconds) {
			// Counts are fixed before any line is added so each buffer gets its exact capacity;
			// for 30 mm that is 31 lines: 4 major (0, 10, 20, 30), 3 side (5, 15, 25) and 24
			// minor.
			horzLines = (int) (gridWidth / pixelsPerMm) + 1;
			horzMajor = (int) (gridWidth / pixelsPerMm / 10) + 1;
			horzMinor = (int) (gridWidth / pixelsPerMm / 5) + 1;

			horzMinor -= horzMajor;
			int dif = horzLines - horzMinor - horzMajor;

			minorLines += dif;
			sideLines += horzMinor;
			majorLines += horzMajor;
		}

		if (showMv) {
			vertUp = (int) ((offsetSamples - baseline) / pixelsPerHMm);
			vertDown = (int) (baseline / pixelsPerHMm);
			// Lines are numbered from 1 on each side of the baseline; 23 lines on one side give 2
			// major, 2 side and 19 minor.
			int vertMajor = vertUp / 10 + vertDown / 10;
			int vertSide = vertUp / 5 + vertDown / 5;
			int vertMinor = vertSide - vertMajor;

			minorLines += vertUp + vertDown - vertMajor - vertMinor;
			sideLines += vertMinor;
			majorLines += vertMajor;
		}

		minorGrid = new LineBuffer(minorLines);
		sideGrid = new LineBuffer(sideLines);
		majorGrid = new LineBuffer(majorLines);

		if (showSeconds) {
			for (int x = 0; x < horzLines; ++x) {
				float left = x * pixelsPerMm;

				if (x % 10 == 0)
					majorGrid.addLine(left, 0, left, offsetSamples);
				else if (x % 5 == 0)
					sideGrid.addLine(left, 0, left, offsetSamples);
				else
					minorGrid.addLine(left, 0, left, offsetSamples);
			}
		}

		if (showMv) {
			for (int y = 1; y <= vertUp; ++y) {
				float top = baseline + y * pixelsPerHMm;

				if (y % 10 == 0)
					majorGrid.addLine(0, top, gridWidth, top);
				else if (y % 5 == 0)
					sideGrid.addLine(0, top, gridWidth, top);
				else
					minorGrid.addLine(0, top, gridWidth, top);
			}

			for (int y = 1; y <= vertDown; ++y) {
				try {
					float top = baseline - y * pixelsPerHMm;

					if (y % 10 == 0)
						majorGrid.addLine(0, top, gridWidth, top);
					else if (y % 5 == 0)
						sideGrid.addLine(0, top, gridWidth, top);
					else
						minorGrid.addLine(0, top, gridWidth, top);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e("Holter_tag", e.getMessage(), e);
				}
			}
		}
	}

}
