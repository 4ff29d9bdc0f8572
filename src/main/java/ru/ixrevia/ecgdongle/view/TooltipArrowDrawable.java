/*
 * Draws a filled rectangle in one color with one or more triangular tips along its top or bottom
 * edge, as a tooltip background. onBoundsChange builds the shape into a Path and draw only paints
 * it, so changes to arrowHeight, tipOffsets or atTop appear at the next bounds change. Half of
 * arrowHeight is the tip height. getPadding and getOutline leave out that strip, so content and
 * shadow start at the rectangle.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TooltipArrowDrawable extends Drawable {
    int color;
    int arrowHeight;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect bounds = new Rect();
    Path path = new Path();
    boolean atTop = true;
    /**
     * Drawable alpha from 0 to 255, combined with the color's own alpha at draw time.
     */
    int alpha = 255;
    /**
     * Tip x positions measured from the left edge of the bounds; the default puts one tip at the
     * left edge.
     */
    int[] tipOffsets = {0};

    public TooltipArrowDrawable(int color, int arrowHeight) {
        paint.setStyle(Paint.Style.FILL);
        this.color = color;
        this.paint.setColor(color);
        this.arrowHeight = arrowHeight;
    }

    public TooltipArrowDrawable(Context context, int color) {
        float dpScale = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        this.color = color;
        paint.setColor(color);
        // Defaults to 32dp, which is 64 px at density 2.0 and gives 32 px tall tips.
        arrowHeight = (int)(32f * dpScale);
    }

    public TooltipArrowDrawable(Context context, int color, int arrowHeight, int[] tipOffsets, boolean atTop) {
        paint.setStyle(Paint.Style.FILL);
        this.color = color;
        paint.setColor(color);
        // Zero selects the same 32dp default as the two-argument constructor.
        if(arrowHeight == 0){
            float dpScale = context.getResources().getDisplayMetrics().density;
            this.arrowHeight = (int)(32f * dpScale);
        } else {
            this.arrowHeight = arrowHeight;
        }
        setTipOffsets(tipOffsets);
        this.atTop = atTop;
    }


    private void buildPath(int top, int peek, int left, int right){
        int availableWidth = (right - left) / 2;
        // Each tip spans arrowSide on both sides of its offset. With arrowHeight 32, a tip at
        // offset 40 runs from x 24 to 56 on the base line and peaks at x 40. Offsets are visited
        // in array order, so they need to ascend for the outline not to cross itself.
        int arrowSide = arrowHeight / 2;
        path.moveTo(left, top);
        for(int i=0; i<tipOffsets.length; ++i){
            int _left = left + tipOffsets[i];
            path.lineTo(_left - arrowSide, top);
            path.lineTo(_left, peek);
            path.lineTo(_left + arrowSide, top);
        }
        path.lineTo(right, top);
    }

    public int getArrowHeight() {
        return arrowHeight;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTipOffsets(int[] tipOffsets) {
        // Null falls back to a single tip at the left edge. A given array is stored as is, not
        // copied, so later changes to it show up at the next path build.
        if(tipOffsets == null) this.tipOffsets = new int[]{0};
        else this.tipOffsets = tipOffsets;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        // Scales the color's alpha by the drawable alpha: color alpha 128 with drawable alpha 128
        // gives 128 * 128 / 255 = 64.
        paint.setAlpha((color >>> 24) * alpha / 255);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // Leaves out the tip strip so the shadow follows the rectangle only.
        if(atTop)
            outline.setRect(bounds.left, bounds.top + arrowHeight / 2, bounds.right, bounds.bottom);
        else
            outline.setRect(bounds.left, bounds.top, bounds.right, bounds.bottom - arrowHeight / 2);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, 0, 0, 0);
        if(atTop)
            padding.top = arrowHeight / 2;
        else
            padding.bottom = arrowHeight / 2;
        // Returning true makes the padding count, so content is inset by the tip height on the tip
        // side.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        int halfH = arrowHeight / 2;
        if(atTop){
            // The base line lies halfH below the top, and the tips peak at the top edge; the path
            // then goes down the right side and back along the bottom.
            buildPath(bounds.top + halfH, bounds.top, bounds.left, bounds.right);
            // then right bottom connector left bottom
            path.lineTo(bounds.right, bounds.bottom);
            path.lineTo(bounds.left, bounds.bottom);
        } else {
            // Mirror case: the base lies halfH above the bottom, and the tips point down to the
            // bottom edge.
            buildPath(bounds.bottom - halfH, bounds.bottom, bounds.left, bounds.right);
            // right top, left top
            path.lineTo(bounds.right, bounds.top);
            path.lineTo(bounds.left, bounds.top);

        }
        path.close();
        // Stored for getOutline, which uses the latest bounds.
        this.bounds.set(bounds);
    }
}
