/*
 * Page orientation that PaperSize uses to pick width and height.
 */
package ru.ixrevia.common.storage.pdfexport;

public enum PaperOrientation {
	Landscape, Portrait
}
