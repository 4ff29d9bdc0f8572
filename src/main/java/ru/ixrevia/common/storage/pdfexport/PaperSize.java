/*
 * Paper sizes with their millimetre dimensions per orientation; only A4 is defined, and every
 * method throws for any other value.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.annotation.TargetApi;
import android.print.PrintAttributes;

public enum PaperSize {

	A4;

	/**
	 * Landscape swaps the sides: the height is 297 mm in portrait and 210 mm in landscape.
	 */
	public int getHeightMm(PaperOrientation orientation) {
		if (this != A4)
			throw new RuntimeException("not implemented for paper: "
					+ name());
		switch (orientation) {
		case Portrait:
			return 297;
		case Landscape:
			return 210;
		default:
			throw new RuntimeException(
					"not implemented for PaperOrientation: " +orientation.name());
		}
	}
	/**
	 * Base print media size, which PaperLayout turns to portrait or landscape.
	 */
	@TargetApi(19)
	public PrintAttributes.MediaSize getMediaSize(){
		switch(this){
		case A4:
			return PrintAttributes.MediaSize.ISO_A4;
		default:
			throw new RuntimeException("not implemented for paper: "
					+ name());
		}
	}

	/**
	 * Mirror of getHeightMm: 210 mm in portrait and 297 mm in landscape.
	 */
	public int getWidthMm(PaperOrientation orientation) {
		if (this != A4)
			throw new RuntimeException("not implemented for paper: "
					+ name());
		switch (orientation) {
		case Portrait:
			return 210;
		case Landscape:
			return 297;
		default:
			throw new RuntimeException(
					"not implemented for PaperOrientation: " +orientation.name());
		}

	}
}
