/*
 * A Robolectric shadow that replaces PdfDocument with a pure-Java version. startPage creates a
 * white bitmap of the page size and returns a real Page whose canvas draws on it. finishPage files
 * that bitmap as a finished page. writeTo turns the finished pages into a PDF through the nested
 * PdfWriter, one JPEG image per page. Calls must alternate startPage and finishPage, and close
 * only blocks further pages.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's native PDF writer of android.graphics.pdf.PdfDocument, which
 * Robolectric's native graphics lacks (its document handle is 0, so every page start fails). Each
 * page is drawn on a bitmap canvas of the page size (in points) and written as a JPEG image into
 * a plain PDF 1.4 file.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Gets an entry in every startPage, while pages grows only in finishPage, so while a page is
     * open this list is one longer than pages; the same index refers to the same page in both.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * The bitmap of the open page, or null between pages; startPage relies on it being null.
     */
    private Bitmap current;
    private boolean closed;

    /**
     * Takes the place of the real constructor, so no native document is set up; the lists above
     * hold all state.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed || current != null) {
            throw new IllegalStateException("document is closed or a page is open");
        }
        // One pixel per point: a page info of 595 by 842 gives a 595 by 842 bitmap, and the same
        // numbers later become the MediaBox and the image size.
        current = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent and JPEG keeps no alpha, so the page is filled white first
        // and undrawn areas come out white.
        current.eraseColor(Color.WHITE);
        infos.add(pageInfo);
        // Page has no public constructor, so reflection builds one around a Canvas on the current
        // bitmap; whatever the caller draws on page.getCanvas() lands in that bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Files the open bitmap; the page argument is not consulted.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Reports only finished pages: with two finished and one open, infos holds three and the
        // first two are returned, as a copy.
        return new ArrayList<>(infos.subList(0, pages.size()));
    }

    @Implementation
    protected void close() {
        // Only stops new pages; writeTo still writes what was finished.
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        PdfWriter pdf = new PdfWriter();
        int pageCount = pages.size();
        // objects: 1 catalog, 2 page tree, then per page: page, contents, image
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            // Page i is object 3 + 3i, with its contents at 4 + 3i and its image at 5 + 3i; for i
            // = 1 that is 6, 7 and 8. The numbers hold only because objects are written in exactly
            // this order below.
            kids.append(3 + i * 3).append(" 0 R ");
        }
        pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        for (int i = 0; i < pageCount; i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int first = 3 + i * 3;
            pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (first + 1) + " 0 R /Resources << /XObject << /Im0 " + (first + 2) + " 0 R >> >> >>");
            // The cm matrix scales the image's unit square to w by h points at the origin, Do
            // paints it, and q/Q keep that scaling from leaking out.
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            pdf.stream("<< /Length " + content.length + " >>", content);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 80; the DCTDecode filter below tells readers the stream is this JPEG data as
            // is.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            pdf.stream("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                    + jpeg.size() + " >>", jpeg.toByteArray());
        }
        // The cross-reference table is built only here, after all objects, so every offset is
        // known.
        out.write(pdf.finish());
    }

    /** Collects numbered objects and writes the cross-reference table and trailer. */
    private static final class PdfWriter {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * The byte offset at which each object starts; position + 1 is the object's number.
         */
        private final List<Integer> offsets = new ArrayList<>();

        PdfWriter() {
            ascii("%PDF-1.4\n");
        }

        private void ascii(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            data.write(bytes, 0, bytes.length);
        }

        void object(String body) {
            offsets.add(data.size());
            // The number comes from the call count, so callers must write objects in the order
            // their references assume.
            ascii(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(String dictionary, byte[] content) {
            offsets.add(data.size());
            ascii(offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
            data.write(content, 0, content.length);
            ascii("\nendstream\nendobj\n");
        }

        byte[] finish() {
            int xref = data.size();
            // Entry 0 is the required free entry. Each entry line is exactly 20 bytes: ten digits,
            // space, five digits, space, n, space, newline.
            ascii("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                ascii(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
            }
            // Size counts entry 0 too, and startxref gives the byte offset recorded just before
            // the table was written.
            ascii("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return data.toByteArray();
        }
    }
}
