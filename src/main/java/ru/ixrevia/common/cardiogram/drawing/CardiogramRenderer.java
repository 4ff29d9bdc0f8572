/*
 * Renders a fixed cardiogram image onto a Canvas. The grid is drawn first. For each lead,
 * prepareLeadMatrix places the lead according to the layout, the trace layer draws it through that
 * matrix, and drawLead puts a name label at the lead's mapped origin. The trace layer is bound to
 * the canvas before the lead loop and released after it. In the 12-lead layout a white strip is
 * then painted in the gap between the two columns. setScale should be called before draw, because
 * the column offset and the strip both use scale, which starts at 0.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import app.dongle.signal.Lead;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.storage.pdfexport.LeadLayout;

public class CardiogramRenderer {

    private final CardiogramConfig settings;
    private final GridRenderer grid;
    private final TraceRenderer traceLayer;

    private final LeadLayout layout;
    final Lead[] leads;
    /**
     * Identity permutation built in the constructor; draw reads each loop position through it to
     * choose the lead index it draws.
     */
    final int[] leadOrder;

    private final StreamBuffer session;

    private final int width;
    private final int height;

    private final float density;

	public CardiogramRenderer(
            StreamBuffer session,
            LeadLayout layout,
            int width,
            int height,
            float screenDensity,
            CardiogramConfig conditions) {

        this.layout = layout;
        this.session = session;

        this.width = width;
        this.height = height;

        this.settings = conditions;
        leads = conditions.getLeads();

        // Converts the dpi value into a factor relative to 160 dpi, so 320 dpi gives 2.0. The
        // factor scales the label text, the label margins, the outline width and the label's
        // downward offset.
        density = screenDensity / 160;

        leadOrder = new int[leads.length];
        for (int j = 0; j < leadOrder.length; j++) {
            leadOrder[j] = j;
        }

        // The trace layer and the grid receive the same config and pixel size. The grid is laid
        // out only here, so a new size needs a new renderer.
        traceLayer = new TraceRenderer(session, conditions, width,
                height, false, 0);
        grid = new GridRenderer(null, true, true);
        grid.update(conditions, height, width, density);
        // Field initializers run before this constructor body, so bounds is already allocated
        // here; it covers the whole image and is passed to bindCanvas on every draw.
        bounds.set(0.0f, 0.0f, width, height);
    }

    private final Matrix leadMatrix = new Matrix();
    private final RectF bounds = new RectF();

    public void draw(Canvas canvas) {
        // The grid goes first so that the traces and labels paint over it.
        grid.drawGrid(canvas, 0.0f, 1.0f);
        traceLayer.bindCanvas(canvas, bounds, 1.0f);

        for (int leadIndex = 0; leadIndex < leadOrder.length; leadIndex++) {
            // leadMatrix is one shared instance, so it must be rebuilt before each drawLayer and
            // drawLead pair that reads it.
            prepareLeadMatrix(leadIndex);

            int drawIndex = leadOrder[leadIndex];
            traceLayer.drawLayer(drawIndex, leadMatrix);
            drawLead(canvas, 0, leads[drawIndex], leadMatrix);

        }
        traceLayer.release();

        // The second column starts at duration + mmScale. The strip covers duration + 0.25·mmScale
        // to duration + 0.75·mmScale, which centres it in that gap; with scale 1 and 10 px/mm it
        // spans duration+2.5 to duration+7.5.
        if (layout == LeadLayout.Leads12) {
            float mmScale = scale * settings.getXPixelsPerMm();
            highlight.left = settings.getDuration() + 0.25f * mmScale;
            highlight.top = 0;
            highlight.right = highlight.left + 0.5f * mmScale;
            highlight.bottom = height;
            highlightPaint.setColor(Color.WHITE);
            canvas.drawRect(highlight, highlightPaint);
        }
    }

    private final RectF highlight = new RectF();
    private final Paint highlightPaint = new Paint();

    /**
     * Maps the lead's local origin (0,0) through its matrix to find where the lead starts on the
     * canvas, keeps that point inside the image, and draws the lead's name there.
     */
    void drawLead(Canvas canvas, int cardioCycle, Lead lead, Matrix leadMatrix) {
        int leadLabelYOffset = 3;
        point[0] = 0;
        point[1] = 0;
        leadMatrix.mapPoints(point);

        // check if near edge
        if (point[0] < 0) {
            point[0] = 0;
        }
        // The right and bottom edges keep a 20 px reserve for the label; with width 1000, an x of
        // 995 becomes 980.
        if (point[0] > width - 20) {
            point[0] = width - 20;
        }
        if (point[1] < 0) {
            point[1] = 0;
        }
        if (point[1] > height - 20) {
            point[1] = height - 20;
        }
        // Shifts the label 3 dp below the lead's top, scaled by density.
        point[1] += leadLabelYOffset * density;



        // Shorter names get a wider horizontal margin (15 for "I", 12 for "II", 9 for three-letter
        // limb and V names, 6 for the aV names). Lead values not listed here get no label.
        switch (lead) {
            case I:
                drawTextBox(canvas, "I", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        15, 6);
                break;
            case II:
                drawTextBox(canvas, "II", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        12, 6);
                break;
            case III:
                drawTextBox(canvas, "III", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        9, 6);
                break;
            case aVL:
                drawTextBox(canvas, "aVL", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        6, 6);
                break;
            case aVR:
                drawTextBox(canvas, "aVR", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        6, 6);
                break;
            case aVF:
                drawTextBox(canvas, "aVF", point[0], point[1],
                        16, Gravity.LEFT | Gravity.TOP,
                        6, 6);
                break;
            case V1:
            case V2:
            case V3:
            case V4:
            case V5:
            case V6:
                drawTextBox(canvas, lead.name(), point[0], point[1],
                            16, Gravity.LEFT | Gravity.TOP,
                            9, 6);
                break;
            default:
                break;
        }
    }

    private float[] point = new float[2];

    /**
     * Measures the text at textPt·density, grows the measured bounds into a box anchored at (x, y)
     * by the gravity with the margin on both sides, fills the box with color, then writes the text
     * in dark blue over it. textPaint and textBounds are shared fields, so every call overwrites
     * them.
     */
    void drawLabel(Canvas canvas, int color, String text, float x, float y,
                   int textPt, int gravity, int marginXPt, int marginYPt) {
        Paint blackOutline = textPaint;
        blackOutline.setColor(Color.rgb(0x00, 0x00, 0x40));
        blackOutline.setStrokeWidth(density * 1.1f);
        blackOutline.setTextSize(textPt * density);
        blackOutline.setAntiAlias(true);

        int marginX = (int) (marginXPt * density);
        int marginY = (int) (marginYPt * density);

        blackOutline.getTextBounds(text, 0, text.length(), textBounds);

        blackOutline.setColor(color);
        int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // getTextBounds reports top as a negative distance above the baseline, so dy is the glyph
        // height above the baseline. It is used to push the baseline below the box top.
        int dy = -textBounds.top;

        switch (hGravity) {
            case Gravity.LEFT:
                textBounds.left = (int) x;
                // The box starts at x and gets the measured text width plus two margins; for
                // example x=10, width 40 and margin 6 gives left 10 and right 62.
                textBounds.right += x + marginX + marginX;
                break;
            case Gravity.RIGHT:
                // The box ends at x and extends left by the text width plus two margins.
                textBounds.left = (int) (x - marginX - marginX - textBounds.right);
                textBounds.right = (int) x;
                break;
            // For any other horizontal gravity the box keeps the measured bounds, which are
            // relative to the text origin.
            default:
                break;
        }
        switch (vGravity) {
            case Gravity.TOP:
                textBounds.top = (int) y;
                // The box top is y. The bottom is the descent below the baseline plus dy plus y
                // plus two margins, so the height equals the glyph height plus 2·marginY.
                textBounds.bottom += dy + y + marginY + marginY;
                break;
            case Gravity.BOTTOM:
                // The box ends at y and extends upward by the text height plus two margins.
                textBounds.top = (int) (textBounds.top + (y - marginY - marginY - textBounds.bottom));
                textBounds.bottom = (int) y;

                break;
            default:
                break;
        }
        canvas.drawRect(textBounds, blackOutline);

        // The fill used the caller's color, so the text colour is set back before the text is
        // drawn.
        blackOutline.setColor(Color.rgb(0x00, 0x00, 0x40));

        // The baseline sits at the box top + dy + marginY, so the glyph tops start one margin
        // below the box edge.
        canvas.drawText(text, textBounds.left + marginX, textBounds.top + dy
                + marginY, blackOutline);
    }

    /**
     * Always fills the label box with white.
     */
    void drawTextBox(Canvas canvas, String text, float x, float y, int textPt,
                     int align, int marginXPt, int marginYPt) {
        drawLabel(canvas, Color.WHITE, text, x, y, textPt, align, marginXPt, marginYPt);
    }

    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();

    /**
     * Delegates to the trace layer's advanceSamples with this renderer's session and returns that
     * result.
     */
    public int getLeadPosition(int traceIndex) {
        return traceLayer.advanceSamples(traceIndex, session);
    }

    public void release() {
        traceLayer.layers.resetAll();
    }

    /**
     * Read only when drawing, in prepareLeadMatrix and in the 12-lead strip.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Adjusts the drawing matrix to the position of the lead in the layout.
     */
    void prepareLeadMatrix(int leadIndex) {
        // Reset first so that translations from the previous lead don't pile up.
        leadMatrix.reset();
        switch (layout) {
            case Leads12:
                // Leads 0–5 stack down the left column, one lead span apart. Leads 6–11 restart at
                // the top of a right column shifted by duration plus one scaled millimetre; for
                // example, lead 8 with span 100 lands at y 200.
                if(leadIndex < 6) {
                    leadMatrix.preTranslate(0, leadIndex * settings.getLeadSpan());
                } else {
                    float xOffset = settings.getDuration() + scale * settings.getXPixelsPerMm();
                    leadMatrix.preTranslate(xOffset, settings.getLeadSpan() * (leadIndex - 6));
                }
                break;
            case Leads1:
            case Leads3:
            case Leads6:
            case Leads8:
                leadMatrix.preTranslate(0, leadIndex * settings.getLeadSpan());
                break;
            // Any other layout keeps the identity matrix, so every lead draws at the origin.
            default:
                break;
        }
    }

    private float scale;

}
