package ru.ixrevia.common;

import ru.ixrevia.petnet.R;

/**
 * Layouts inflated by the classes of this module.
 */
public final class LayoutResources {
    public static final int v_pdf_cardiogram_export = R.layout.v_pdf_cardiogram_export;
}
