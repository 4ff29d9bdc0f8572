/*
 * Holds the generated R.id values of the app module as constants that classes of this package
 * read.
 */
package ru.ixrevia.common;

import ru.ixrevia.petnet.R;

/**
 * View ids of the PDF page layout (LayoutResources.v_pdf_cardiogram_export).
 */
public final class IdResources {
    /**
     * Each constant equals its R.id field, so renaming a view id in the layout means renaming it
     * here too.
     */
    public static final int cardiogram = R.id.cardiogram;
    public static final int titleView = R.id.titleView;
    public static final int profileText = R.id.profileText;
    public static final int timeView = R.id.timeView;
    public static final int textLegend = R.id.textLegend;
    public static final int logoView = R.id.logoView;
    public static final int textLegend2 = R.id.textLegend2;
    public static final int spacerLine = R.id.spacerLine;
}
