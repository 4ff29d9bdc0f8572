/*
 * Paints the background grid by drawing one pixel row of it from a GridRenderer into a bitmap,
 * which a drawable repeats vertically. Each frame it shifts the bitmap horizontally by the
 * accumulated scroll, reduced modulo one grid period, so the grid appears to move. update must run
 * before draw, because draw rebuilds the tile from period and width whenever the scale differs
 * from the one it was built at.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import app.dongle.signal.Lead;

public class TileScroller {
    final Matrix matrix = new Matrix();
    float offset = 0;
    CardiogramConfig settings;
    Paint paint = new Paint();
    Bitmap tile;
    int width;
    int height;
    /**
     * Horizontal repeat distance of 10 mm, in unscaled pixels.
     */
    private float period;
    BitmapDrawable drawable;
    RectF bounds = new RectF();
    GridRenderer leadTrace = new GridRenderer(Lead.I, true, false);
    float scale;


    /**
     * leadTrace is always updated. The tile is dropped only when the width, xPixelsPerMm, yPixelsPerMm or
     * leadSpan change. scale = 0 forces a rebuild on the next draw.
     */
    public void update(CardiogramConfig settings, int height, int width, float density) {
        leadTrace.update(settings, height, width, density);
        this.height = height;
        if (this.settings != null && this.width == width)
            if (!settingsChanged(settings)) {
                return;
            }
        this.settings = settings;
        this.width = width;
        period = settings.getXPixelsPerMm()*10;

        if (tile != null) {
            tile.recycle();
            tile = null;
            drawable = null;
        }
        scale = 0;
    }


    public void draw(Canvas canvas, float pixelsScrolled, float scale, Matrix matrix) {
        if (scale != this.scale) {
            rebuildTile(scale);
        }
        canvas.save();
        // offset accumulates unscaled scroll and is wrapped into (0, period], so it never grows
        // without bound.
        this.offset += pixelsScrolled;

        float tileWidth = period * scale;
        while (offset > period)
            offset -= period;

        float[] mPoint = new float[2];
        // Mapping the origin yields the view matrix's x translation.
        matrix.mapPoints(mPoint);
        // For example, period 50 and scale 2 give tileWidth 100; offset 30 with translation -20
        // gives a shift of 80.
        float pixelsToOffset = -mPoint[0] + offset * scale;
        if (pixelsToOffset > tileWidth) {
            int pow = (int) (pixelsToOffset / tileWidth);
            pixelsToOffset -= pow * tileWidth;
        }

        this.matrix.reset();
        this.matrix.preTranslate(-pixelsToOffset, 0);
        canvas.concat(this.matrix);
        // Bounds start at the shift, so after translating by minus the shift the drawable covers
        // screen x 0..width.
        drawable.setBounds((int) (pixelsToOffset), 0, (int) (pixelsToOffset + width), height);
        drawable.draw(canvas);

        canvas.restore();
    }


    boolean settingsChanged(CardiogramConfig settings) {
        if (this.settings == null)
            return true;
        if (this.settings.getXPixelsPerMm() != settings.getXPixelsPerMm())
            return true;
        if (this.settings.getYPixelsPerMm() != settings.getYPixelsPerMm())
            return true;
        if (this.settings.getLeadSpan() != settings.getLeadSpan())
            return true;
        return false;
    }

    void rebuildTile(float scale) {
        if (tile != null)
            tile.recycle();
        float tileWidth = period * scale;
        // One scaled period plus the screen width, so any shift under a period still covers the
        // screen. The bitmap is one pixel tall and vertical REPEAT fills the height.
        tile = Bitmap.createBitmap((int) (tileWidth + width), 1, Bitmap.Config.RGB_565);
        drawable = new BitmapDrawable(tile);
        drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
        Canvas canvas = new Canvas(tile);
        matrix.reset();
        // Only x is scaled because the one-pixel-tall tile has no vertical extent to scale.
        matrix.postScale(scale, 1);
        canvas.setMatrix(matrix);
        canvas.drawColor(0xfffff5f1);
        leadTrace.drawGrid(canvas, 0, scale);
        this.scale = scale;
        paint.setShader(new BitmapShader(tile, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
    }
}
