/*
 * Maps a lead count to one of five page layouts and, per layout, turns the printable width and
 * seconds per page into a grid spacing. bestScale rounds that spacing down to a whole, half or
 * tenth step, choosing the coarsest step that leaves no more than 15 units of width unused.
 * maxScale gives a per-layout ceiling that LayoutScaleEstimator divides by each candidate weight
 * to get its thresholds.
 */
package ru.ixrevia.common.storage.pdfexport;

public enum LeadLayout {
    Leads3(3),
    Leads6(6),
    Leads8(8),
    Leads12(12),
    Leads1(1);

    public final int leadCount;

    LeadLayout(int leadCount) {
        this.leadCount = leadCount;
    }

    /**
     * Spacing per second of signal. Example with printable width 190 and 10 seconds: Leads3,
     * Leads6 and Leads8 give 19, Leads1 gives 57, and Leads12 gives (190 - 1.5) / 10 / 2 = 9.425,
     * splitting the width into two runs of secondsPerPage cells plus 1.5.
     */
    private float gridSpacing(PaperLayout layout, int secondsPerPage) {
        float width = layout.getPrintableWidth();
        switch (this) {
            case Leads1:
                return 3f * width / (float) secondsPerPage;
            case Leads3:
            case Leads6:
            case Leads8:
                return width / (float) secondsPerPage;
            case Leads12:
                width = (width - (1.5f)) / secondsPerPage;
                return width / 2f;
            default:
                throw new RuntimeException("not implemented for mode " + name());
        }
    }

    /**
     * Any count other than 1, 3, 6, 8 or 12 throws, so callers must pass a lead count from one of
     * these layouts.
     */
    public static LeadLayout fromLeadCount(int leadCount) {
        switch (leadCount) {
            case 3:
                return Leads3;
            case 6:
                return Leads6;
            case 8:
                return Leads8;
            case 12:
                return Leads12;
            case 1:
                return Leads1;
            default:
                throw new RuntimeException("not implemented layout mode for leads: " + leadCount);
        }
    }

    /**
     * Width left unused after laying out secondsPerPage cells of the given spacing; Leads12 counts
     * both runs and the 1.5 gap, matching gridSpacing.
     */
    private float remainingSpace(float spacing, int secondsPerPage, PaperLayout layout) {
        switch (this) {
            case Leads1:
            case Leads3:
            case Leads6:
            case Leads8:
                return layout.getPrintableWidth() - (spacing * (float) secondsPerPage);
            case Leads12:
                return (layout.getPrintableWidth() - (spacing * (float) secondsPerPage) * 2f - 1.5f);
            default:
                throw new RuntimeException("not implemented for mode " + name());
        }
    }

    /**
     * Находит лучшую ГРАНИЧНУЮ шкалу для конфигурации
     */
    public float bestScale(PaperLayout layout, int secondsPerPage) {
        // Trace with width 190 and 50 seconds (Leads3): perDelta 3.8, floor gives 3 and leaves 40
        // (> 15); the half step gives 3.5 and leaves exactly 15, which is not > 15, so 3.5 is
        // returned without trying tenths.
        float perDelta = gridSpacing(layout, secondsPerPage);
        float first = (float) (Math.floor(perDelta));
        float remainingSpace = remainingSpace(first, secondsPerPage, layout);
        if (remainingSpace > 15f) {
            // первый шаг, с шагом в
            // 0.5mv
            float second = (float) (Math.floor(perDelta * 2f) / 2f);
            remainingSpace = remainingSpace(second, secondsPerPage, layout);
            if (remainingSpace > 15f) {
                // перейдем на 0.1mv
                first = (float) (Math.floor(perDelta * 10f) / 10f);
            } else {
                first = second;
            }
        }
        return first;
    }


    /**
     * Per-layout ceiling; layouts with more leads get a smaller value.
     */
    public float maxScale() {
        switch (this) {
            case Leads1:
            case Leads3:
            case Leads6:
                return 40f;
            case Leads8:
                return 31f;
            case Leads12:
                return 27f;

            default:
                throw new RuntimeException("not implemented for mode " + name());
        }
    }
}
