/*
 * Lays a row of text labels out left to right as rounded white boxes and paints them with black
 * text into a bitmap. The constructor measures each label with the same paint that drawing uses
 * and stores each box relative to the strip's top-left. drawInto then replays that layout at the
 * origin of any given rectangle.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class LabelRenderer extends BoundsProvider {
    final String[] labels;
    final Rect[] labelBounds;
    final Rect bounds;
    private float padding;
    private final float textSize;

    int width;
    int height;
    DisplayMetrics metrics;

    public LabelRenderer(Context context, String[] labels, int textSize, int padding) {
        this.metrics = context.getResources().getDisplayMetrics();

        this.labels = labels;
        labelBounds = new Rect[labels.length];

        // Padding and text size arrive in density-independent units, and the text size is also
        // doubled. Example: textSize 10, padding 4 and density 2 give a 40 px font and 8 px
        // padding.
        this.padding = padding * metrics.density;
        textSize = textSize * 2;
        this.textSize = textSize * metrics.density;

        Paint textPaint = createPaint();
        Rect bounds = new Rect();
        int width = 0;
        int height = 0;
        for (int i = 0; i < this.labels.length; i++) {
            textPaint.getTextBounds(this.labels[i], 0, this.labels[i].length(), bounds);
            // Box width is the text's right edge plus its left bearing and its height is the glyph
            // height, each grown by padding on both sides.
            labelBounds[i] = new Rect(0, 0, bounds.right + bounds.left, bounds.height());
            labelBounds[i].right += this.padding * 2;
            labelBounds[i].bottom += this.padding * 2;

            // Boxes are at least 1.2 times as wide as tall: a 36 by 46 box widens to 55.
            if (labelBounds[i].right < labelBounds[i].bottom * 1.2f) {
                labelBounds[i].right = (int) (labelBounds[i].bottom * 1.2f);
            }

            labelBounds[i].offset(width, 0);
            // A 2 px gap separates neighbouring boxes, and the final width includes the trailing
            // gap.
            width += labelBounds[i].width() + 2;

            if (labelBounds[i].height() > height) {
                height = labelBounds[i].height();
            }
        }
        // Two extra pixels are added below the tallest box.
        height += 2;
        this.height = height;
        this.width = width;
        this.bounds = new Rect(0, 0, this.width, this.height);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    public void draw(Bitmap target) {
        drawInto(target, bounds);
    }

    public void drawInto(Bitmap target, Rect bounds) {
        Paint paint = createPaint();
        Canvas canvas = new Canvas(target);
        canvas.clipRect(bounds);
        // Fills the clipped area with white at alpha 1, almost fully transparent.
        canvas.drawARGB(1, 255, 255, 255);

        RectF buttonRect = new RectF();
        Rect labelBounds = new Rect();
        int bgr = bounds.top;
        for (int i = 0; i < labels.length; i++) {
            paint.getTextBounds(labels[i], 0, labels[i].length(), labelBounds);
            buttonRect.set(this.labelBounds[i]);
            int x = bounds.left;
            int y = bounds.top;
            buttonRect.offset(x, y);

            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(buttonRect, padding, padding, paint);

            paint.setColor(Color.BLACK);
            float textX = this.labelBounds[i].centerX() + bounds.left;
            // Text is centred by subtracting half of the glyph bounds' left plus right from the
            // box centre; its baseline sits padding above the box bottom, raised by the glyph's
            // extent below the baseline.
            int textLeftOffset = labelBounds.left + labelBounds.right;
            float telf = textLeftOffset / 2;
            float textS0 = textX - telf;
            float textD0 = buttonRect.bottom - padding;
            float textY = textD0 - labelBounds.bottom;
            canvas.drawText(labels[i], textS0, textY, paint);
        }
    }

    /**
     * Returns the stored rectangle itself, so changing it alters later drawing.
     */
    public Rect getLabelBounds(int index) {
        return labelBounds[index];
    }

    Paint createPaint() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        float stl = 1.1f * metrics.density;
        textPaint.setStrokeWidth(stl);
        textPaint.setAntiAlias(true);
        return textPaint;
    }
}
