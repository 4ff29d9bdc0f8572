package ru.ixrevia.common.storage.pdfexport;

import android.content.Context;
import android.os.Build;

import ru.ixrevia.common.model.Research;

public class PrintScaleCalculator {

    private final long recordStart;
    private final int channelCount;
    Research dataSource;

    public PrintScaleCalculator(Research dataSource, Context context) {
        this.dataSource = dataSource;
        // The drawn (output) leads, the same count PdfExportTask lays its pages out with; the
        // recorded (input) leads of a two-channel unit have no page layout.
        this.channelCount = dataSource.loadConfig(context).getOutputLeads().length;
        this.recordStart = dataSource.getDuration();
    }

    /**
     * The estimate is linear: slope × recordStart × channels / sampleRate, plus a fixed cost per
     * page. Devices below API 23 use their own coefficients.
     */
    private static float estimateError(int osVersion, int secondsPerPage, ExportSettings settings, int channelCount, long recordStart) {
        PageConfig config = new PageConfig(PaperSize.A4, secondsPerPage, channelCount);
        // The page count is the page index of recordStart under A4 layout.
        int pageCount = config.pageOf(recordStart);
        // empirical coefficients, separate for API < 23
        double slope = (osVersion < 23) ? 3.7359999999999995e-05 : 7.3272e-06;
        double icpt = (osVersion < 23) ? 0.067 : 0.02475;
        return (float) (slope * ((double) recordStart) * ((double) channelCount) / settings.getDecimation() + icpt * ((double) pageCount));
    }

    public float estimate(int secondsPerPage, ExportSettings settings) {
        return estimateError(Build.VERSION.SDK_INT, secondsPerPage, settings, channelCount, recordStart);
    }

}
