/*
 * Holds page dimensions in millimetres for one paper size and orientation plus four margins, and
 * maps them to an Android print media size.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.annotation.TargetApi;
import android.print.PrintAttributes;

public class PaperLayout {
	public final int paperWidthMm;
	public final int paperHeightMm;
	public final float marginLeft;
	public final float marginTop;
	public final float marginRight;
	public final float marginBottom;
	public final PaperOrientation orientation;
	public final PaperSize paper;

	/**
	 * Margins are stored as given in mm; width and height come from the paper for this
	 * orientation, so landscape A4 is 297 x 210.
	 */
	public PaperLayout(PaperSize paper, PaperOrientation orientation, float marginLeftMm, float marginTopMm,
			float marginRightMm, float marginBottomMm) {

		this.paper = paper;
		this.orientation = orientation;
		this.marginLeft = marginLeftMm;
		this.marginTop = marginTopMm;
		this.marginRight = marginRightMm;
		this.marginBottom = marginBottomMm;
		this.paperWidthMm = paper.getWidthMm(orientation);
		this.paperHeightMm = paper.getHeightMm(orientation);
	}

	/**
	 * Landscape A4 with 5 and 9.5 mm side margins leaves 282.5 mm.
	 */
	public float getPrintableWidth() {
		return paperWidthMm - marginRight - marginLeft;
	}

	/**
	 * Requires API 19, where PrintAttributes exists; the base size is rotated to match the stored
	 * orientation.
	 */
	@TargetApi(19)
	public PrintAttributes.MediaSize getMediaSize() {
		switch (orientation) {
		case Portrait:
			return paper.getMediaSize().asPortrait();
		case Landscape:
			return paper.getMediaSize().asLandscape();
		default:
			throw new RuntimeException("not implemented for orientation"
					+ orientation);
		}
	}
}
