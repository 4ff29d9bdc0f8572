/*
 * Exports a recording to PDF off the main thread, rendering pages one at a time through
 * PdfCardiogramExportView into a PrintedPdfDocument and writing it to the ExportFile. A scale of 0
 * makes exportPdf search for one with ScaleSearch before rendering. doInBackground returns the
 * ExportFile, the caught Exception or null, and onPostExecute chooses onSuccess, onError or
 * onEmpty by that type. Cancellation is checked after each finished page, and AsyncTask then calls
 * onCancelled, which also reports onEmpty. The page layout is fixed in the constructor from the
 * recording's output lead count.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.OutputStream;

import ru.ixrevia.common.ChartDefaults;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.ExportFile;
import ru.ixrevia.common.storage.pdfexport.scale.ScaleSearch;

public class PdfExportTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Callbacks are made from onProgressUpdate, onPostExecute and onCancelled, which AsyncTask
     * runs on the main thread.
     */
    public interface ExportListener {
        public void onError(Exception e);

        public void onEmpty();

        public void onSuccess(ExportFile file);

        public void onProgress(int current, int total);
    }

    private final Context context;
    private final Research research;
    private final ExportFile exportFile;
    private final PageConfig pageSpec;
    private final ExportListener listener;
    /**
     * 0 means no scale was given; exportPdf replaces it with a computed one.
     */
    private float scale;
    /**
     * Page the export view starts rendering from; the public constructor sets it after the private
     * one finishes.
     */
    private volatile int startPage;
    /**
     * Never changed within this class, so the grid is always drawn.
     */
    private boolean drawGrid = true;
    private Recording researchInfo;
    private final int secondsPerPage;

    public PdfExportTask(Context context, Recording researchInfo, Research research, ExportFile exportFile, int secondsPerPage, float outerScale, int startPage, ExportListener listener) {
        this(context,researchInfo,research,exportFile,secondsPerPage,outerScale,listener);
        this.startPage = startPage;
    }

    private PdfExportTask(Context context, Recording researchInfo, Research research, ExportFile exportFile, int secondsPerPage, float outerScale, ExportListener listener) {
        this.context = context;
        this.research = research;
        this.exportFile = exportFile;
        this.researchInfo = researchInfo;
        this.secondsPerPage = secondsPerPage;
        this.scale = outerScale;
        this.listener = listener;

        // The output lead count decides the page layout, so the research config is loaded on the
        // constructing thread.
        int leadCount = research.loadConfig(context).getProcessor().getOutputLeads().length;
        pageSpec = new PageConfig(PaperSize.A4, secondsPerPage, leadCount);
    }

    /**
     * ScaleSearch gets the reciprocals of ChartDefaults.voltageScales as weights and returns one
     * of them, so inverting again gives back a voltageScales entry (up to float rounding), e.g. 10
     * becomes weight 0.1 and then 10 again.
     */
    private float computeScale() {
        float perDelta = new ScaleSearch(research,context, ScaleSearch.invert(ChartDefaults.voltageScales)).findBestScale();
        return 1f/perDelta;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object exportPdf() {
        if (scale == 0f) {
            scale = computeScale();
        }

        final PdfCardiogramExportView exportView = new PdfCardiogramExportView(context);
        PrintedPdfDocument document = null;
        OutputStream out = null;
        try {
            exportView.setResearchInfo(researchInfo);
            exportView.setResearch(research, pageSpec, drawGrid, startPage, scale);
            int pageCount = exportView.getPages();
            // Reports 0 of pageCount before the first page so the listener knows the total early.
            publishProgress(0, pageCount);
            document = createDocument(pageSpec);
            while (exportView.hasMorePages()) {
                // The legend is refreshed before each page is drawn so it matches that page.
                exportView.updateLegend();
                final PdfDocument.Page page = document.startPage(0);
                exportView.draw(page.getCanvas());
                document.finishPage(page);

                // Checked only after a page is finished; returning null here leads AsyncTask to
                // call onCancelled rather than onPostExecute.
                if (isCancelled()) {
                    document.close();
                    exportView.closeCardiogram();
                    return null;
                }

                int curPage = exportView.getCurrentPage();
                publishProgress(curPage, pageCount);
            }
            // Releases the cardiogram before writing the file; the finally block calls it again on
            // every exit path.
            exportView.closeCardiogram();
            out = exportFile.openOutputStream();
            document.writeTo(out);

            document.close();
            out.flush();
            out.close();
            // Lets the media scanner index the new file so other apps can see it.
            MediaScannerConnection.scanFile(context, new String[]{exportFile.getAbsolutePath()}, null, null);
            return exportFile;
        } catch (Exception e) {
            CrashReporter.report(e);
            return e;
        } finally {
            exportView.closeCardiogram();
            if (document != null) {
                try {
                    document.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private PrintedPdfDocument createDocument(PageConfig pageSpec) {
        // 300 dpi, zero margins and colour, with the media size taken from the page layout.
        final PrintAttributes.Resolution dpi = new PrintAttributes.Resolution("300dpi", "300 dpi", 300, 300);
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setResolution(dpi)
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(pageSpec.layout.getMediaSize())
                .build();
        return new PrintedPdfDocument(context, attributes);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the current page and values[1] the total, in the order publishProgress
        // passes them.
        listener.onProgress(values[0], values[1]);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return exportPdf();
    }

    @Override
    protected void onCancelled() {
        listener.onEmpty();
    }

    @Override
    protected void onPostExecute(Object result) {
        // null (nothing produced) falls through to onEmpty.
        if (result instanceof ExportFile) {
            listener.onSuccess((ExportFile) result);
        } else if (result instanceof Exception) {
            listener.onError((Exception) result);
        } else {
            listener.onEmpty();
        }
    }

}
