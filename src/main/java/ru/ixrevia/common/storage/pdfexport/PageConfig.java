/*
 * Derives the A4 page geometry for a cardiogram export from paper size, tape speed and lead count.
 * The lead count selects a LeadLayout, which then fixes the orientation and the grid step. A
 * PaperLayout is built with fixed margins, the layout mode reports how many seconds fit on it, and
 * that becomes the strip width in millimetres. The getters turn millimetre sizes into whole points
 * at 72 per inch.
 */
package ru.ixrevia.common.storage.pdfexport;

public class PageConfig {
	public PaperLayout layout;
	public final LeadLayout layoutMode;
	public final float widthMm;
	public final float secondsPerPage;
	private final PaperOrientation orientation;
	public final int speed;

	public PageConfig(PaperSize paper, int speed, int leads) {
		this.speed = speed;
		layoutMode = LeadLayout.fromLeadCount(leads);
		orientation = orientationFor(paper, layoutMode);
		float minorStep = gridSpacing(layoutMode);

		// Margins in mm are left 5, top 7 and right 9.5, and the bottom margin equals the grid
		// step (5 or 10).
		this.layout = new PaperLayout(paper, orientation, 5f, 7f, 9.5f,
				minorStep);

		// Must run after layout exists, and widthMm in turn depends on the seconds found here.
		secondsPerPage = layoutMode.bestScale(layout, speed);
		widthMm = computeWidth(layoutMode, secondsPerPage, speed);
	}

	private static float computeWidth(LeadLayout layoutMode, float scale,
			float speed) {
		switch (layoutMode) {
		case Leads8:
			return scale * speed;
		case Leads3:
			return scale * speed;
		case Leads12:
			// Twice the strip plus a 1.5 mm gap, the same value getCollHSpace returns; 5 s at 25
			// mm/s gives 251.5 mm.
			return 2f * scale * speed + 1.5f;
		case Leads6:
			return scale * speed;
		case Leads1:
			// A third of the span, matching the three lead spans of height the view uses for
			// Leads1; 30 s at 25 mm/s gives 250 mm.
			return scale * speed / 3;
		default:
			throw new RuntimeException("not implemented for mode "
					+ layoutMode.name());
		}
	}

	private static float gridSpacing(LeadLayout layoutMode) {
		switch (layoutMode) {
		case Leads8:
			return 5f;
		case Leads3:
			return 10f;
		case Leads12:
			return 5f;
		case Leads6:
			return 10f;
		case Leads1:
			return 10f;
		default:
			throw new RuntimeException("not implemented for mode "
					+ layoutMode.name());
		}
	}

	private static PaperOrientation orientationFor(PaperSize paper,
			LeadLayout layoutMode) {
		if (paper != PaperSize.A4)
			throw new RuntimeException("not implemented for paper: "
					+ paper.name());
		switch (layoutMode) {
		case Leads8:
			return PaperOrientation.Portrait;
		case Leads3:
			return PaperOrientation.Landscape;
		case Leads12:
			return PaperOrientation.Landscape;
		case Leads6:
			return PaperOrientation.Portrait;
		case Leads1:
			return PaperOrientation.Landscape;
		default:
			throw new RuntimeException("not implemented for mode "
					+ layoutMode.name());
		}
	}

	public int getPageHeight() {
		return toPoints(layout.paperHeightMm);
	}

	public int getPageWidth() {
		return toPoints(layout.paperWidthMm);
	}

	public int getBottomPadding() {
		return toPoints(layout.marginBottom);
	}

	public int getLeftPadding() {
		return toPoints(layout.marginLeft);
	}

	public int getRightPadding() {
		return toPoints(layout.marginRight);
	}

	public int getTopPadding() {
		return toPoints(layout.marginTop);
	}

	/**
	 * Drops the milliseconds before dividing, then truncates after adding one: 25,500 ms at 10 s
	 * per page gives 25/10 + 1 = 3.5, so 3, and 20,000 ms also gives 3.
	 */
	public int pageOf(long duration) {
		return (int) ((float) (duration / 1000) / secondsPerPage + 1);
	}

	/**
	 * Truncates, so A4 portrait at 210 x 297 mm becomes 595 x 841 points.
	 */
	static int toPoints(float mm) {
		return (int) (mm / 25.4f * 72.0f);
	}

	public float getCollHSpace() {
		return 1.5f;
	}

	public float getDpi() {
		return 72.0f;
	}
}
