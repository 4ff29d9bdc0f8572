/*
 * Draws a stacked multi-lead cardiogram onto a SurfaceHolder canvas each frame. Each frame draws a
 * scrolling background tile from TileScroller, then for each visible row a GridRenderer grid, the
 * LeadRenderer block, a separator strip and a lead label, and finally optional fps text and an
 * info line. draw does nothing until setSettings has run, because that call creates the
 * LeadRenderer and its time indexer and sets ready. View transforms arrive through setMatrix under
 * a lock and are applied at the start of the next draw, which also recomputes the visible content
 * rectangle used to skip off-screen rows. Frames come either from DrawThread calling draw or from
 * Choreographer calling doFrame.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import app.dongle.signal.Lead;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.gl.FrameStats;

public class CardiogramRenderer2 implements Choreographer.FrameCallback {
    final StreamBuffer signalSource;
    private final SurfaceHolder holder;
    LeadRenderer grid;
    /**
     * One GridRenderer per entry of Lead.ALL, indexed by lead index, which is the value stored in
     * visibleLeads, not by row.
     */
    GridRenderer[] leadTraces = new GridRenderer[Lead.ALL.length];
    float density;
    boolean showFps;
    String infoText;
    FrameStats glStats = new FrameStats();
    CardiogramConfig settings;
    TraceDrawer timeIndexer;
    float scrollOffset;
    boolean ready;
    final TileScroller scroller = new TileScroller();
    private float timeScale;
    private float pixelsPerSample;
    /**
     * Set by setMatrix on the caller's thread and cleared by draw once pendingMatrix has been
     * copied into baseMatrix.
     */
    volatile boolean matrixChanged;

    int width, height;

    private final Object lock = new Object();
    RectF visibleRect = new RectF();
    final Matrix baseMatrix = new Matrix();
    final Matrix inverseMatrix = new Matrix();
    final Matrix leadMatrix = new Matrix();
    final Matrix pendingMatrix = new Matrix();
    final Matrix rowMatrix = new Matrix();
    Paint textPaint = new Paint();
    Paint gridPaint = new Paint();
    private volatile boolean paused;
    /**
     * Maps row number to lead index; it starts as every lead in Lead.ALL order and is replaced
     * whole by setLeadMask.
     */
    int[] visibleLeads = new int[Lead.ALL.length];
    /**
     * setLeadMask copies exactly this many flags, so the mask passed in needs at least six
     * entries.
     */
    boolean[] leadMask = new boolean[6];
    float[] matrixValues = new float[9];
    float scale = 1;
    Rect textBounds = new Rect();
    int[] tmpInts = new int[9];
    float[] point = new float[2];



    /**
     * Places the label at the row origin: it maps (0,0) through the row's translation and then the
     * view matrix, clamps it to [0,width-20] by [0,height-20], and moves it 3 dp down. The
     * horizontal margin shrinks as the name gets longer: 15 dp for I, 12 for II, 9 for III and 6
     * for three-letter names.
     */
    void drawLeadLabel(Canvas canvas, int channel, Lead lead, Matrix matrix) {
        point[0] = 0;
        point[1] = 0;
        matrix.mapPoints(point);
        baseMatrix.mapPoints(point);

        if (point[0]<0) point[0] = 0;
        if (point[0]>width-20) point[0] = width-20;
        if (point[1]<0) point[1] = 0;
        if (point[1]>height-20) point[1] = height-20;

        point[1] += density * 3;

        switch (lead) {
            case I:
                drawText(canvas, "I", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 15, 6);
                break;
            case II:
                drawText(canvas, "II", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 12, 6);
                break;
            case III:
                drawText(canvas, "III", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 9, 6);
                break;
            case aVL:
                drawText(canvas, "aVL", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 6, 6);
                break;
            case aVR:
                drawText(canvas, "aVR", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 6, 6);
                break;
            case aVF:
                drawText(canvas, "aVF", point[0], point[1], 16, Gravity.LEFT | Gravity.TOP, 6, 6);
                break;
        }
    }

    void drawFps(Canvas canvas) {
        // Compact mode never shows the counter, even when showFps is set.
        if (settings.isCompact())
            return;
        drawText(canvas, String.format("fps: %d ", glStats.getFps()), width, 0, 11, Gravity.RIGHT | Gravity.TOP, 0, 0);
    }

    void drawInfo(Canvas canvas) {
        // Reads the field once so a concurrent setInfo cannot change it between the null check and
        // the draw.
        String info = infoText;
        if (info == null)
            return;
        // 0x80 alpha gives a half-transparent backdrop anchored at the bottom-left corner.
        drawAlignedText(canvas, 0x80ffffff, info, 0, height, 11, Gravity.LEFT | Gravity.BOTTOM, 3, 3);
    }

    int rowSpacing;

    public CardiogramRenderer2(SurfaceHolder holder, StreamBuffer source, DisplayMetrics dm) {
        signalSource = source;
        this.holder = holder;
        density = dm.density;
        for (int i = 0; i < leadTraces.length; i++)
            leadTraces[i] = new GridRenderer(Lead.ALL[i], false, true);
        textPaint.setColor(0xff000040);
        textPaint.setStrokeWidth(1.1f * density);
        textPaint.setTextSize(10f * density);
        textPaint.setAntiAlias(true);
        baseMatrix.reset();
        // Gap between rows, in pixels; draw fills it with gridPaint as a separator.
        rowSpacing = (int) (2f * density);
        gridPaint.setColor(0xc0000000);
        gridPaint.setStrokeWidth(1.f * density);
        for (int i = 0; i < visibleLeads.length; i++)
            visibleLeads[i] = i;
    }



    /**
     * Row i starts at i*(leadSpan+rowSpacing) in content coordinates. Rows ending above
     * visibleRect are skipped, and the loop stops at the first row starting below it. For example,
     * with leadSpan 100 and rowSpacing 4, row 2 spans 208..308.
     */
    void draw(Canvas canvas, long timeNanos) {

        if (!ready)
            return;
        glStats.startRender();
        int drawnCount = 0;
        if (!paused)
            drawnCount = timeIndexer.advance(timeNanos / 1000000);
        if (matrixChanged) {
            synchronized (lock) {
                baseMatrix.set(pendingMatrix);
                baseMatrix.getValues(matrixValues);
                baseMatrix.invert(inverseMatrix);
                // The vertical scale of the view matrix is what both the tile and the grids
                // receive as scale.
                scale = matrixValues[Matrix.MSCALE_Y];
                visibleRect.set(0, 0, width, height);
                // Mapping the screen rectangle through the inverse gives the visible area in
                // content coordinates, which the row culling compares against.
                inverseMatrix.mapRect(visibleRect);
                matrixChanged = false;
            }
        }

        float scrollPixels = 0;
        // Only filled mode scrolls the background; otherwise the tile moves only with the view
        // matrix.
        if (settings.isFilled()) {
            scrollPixels = drawnCount * pixelsPerSample;
        }

        scroller.draw(canvas, scrollPixels, scale, baseMatrix);
        // The LeadRenderer is bound to this canvas for the whole row loop and released after it.
        grid.bindCanvas(canvas, visibleRect, scale);
        for (int i = 0; i < visibleLeads.length; i++) {
            int top = i * (settings.getLeadSpan() + rowSpacing);
            if (top + settings.getLeadSpan() < visibleRect.top)
                continue;
            if (top > visibleRect.bottom)
                break;
            prepareLeadMatrix(i);
            int lead = visibleLeads[i];
            canvas.setMatrix(rowMatrix);
            GridRenderer traceDrawer = leadTraces[lead];
            traceDrawer.drawGrid(canvas, scrollOffset, scale);
            grid.drawBlock(lead, i, true, rowMatrix);
            canvas.setMatrix(rowMatrix);
            // The separator sits just under the lead span in row coordinates, rowSpacing tall and
            // full width.
            canvas.drawRect(0, settings.getLeadSpan(), width, settings.getLeadSpan() + rowSpacing, gridPaint);
            // The label is drawn in screen space; drawLeadLabel maps the position itself from
            // leadMatrix and baseMatrix.
            canvas.setMatrix(null);
            drawLeadLabel(canvas, 0, Lead.ALL[lead], leadMatrix);
        }
        grid.release();
        canvas.setMatrix(null);
        if (showFps)
            drawFps(canvas);


        drawInfo(canvas);
        glStats.endFrame();

    }

    /**
     * Measures the text, grows the bounds by twice the margin and anchors them at (x,y) by
     * gravity. It fills the box with color and then draws the text in dark blue, inset by one
     * margin. Only LEFT/RIGHT and TOP/BOTTOM move the box; other gravities keep the measured
     * bounds.
     */
    void drawAlignedText(Canvas canvas, int color, String text, float x, float y, int fontSizeDp, int align, int marginXdp, int marginYdp) {
        textPaint.setTextSize(fontSizeDp * density);
        int dpx = (int) (marginXdp * density);
        int dpy = (int) (marginYdp * density);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textPaint.setColor(color);

        int xAlign = align & Gravity.HORIZONTAL_GRAVITY_MASK;
        int yAlign = align & Gravity.VERTICAL_GRAVITY_MASK;

        // Distance from the top of the glyphs to the baseline; adding it to the box top puts the
        // glyphs inside the box.
        int textTopOffset = -textBounds.top;

        switch (xAlign) {
            case Gravity.LEFT:
                textBounds.left = (int) (x);
                textBounds.right += x + dpx + dpx;
                break;
            case Gravity.RIGHT:
                // For example, with RIGHT, x=480, a measured right of 50 and dpx 3, the box spans
                // 424..480.
                textBounds.left = (int) (x - dpx - dpx - textBounds.right);
                textBounds.right = (int) (x);
                break;
        }
        switch (yAlign) {
            case Gravity.TOP:
                textBounds.top = (int) (y);
                textBounds.bottom += textTopOffset + y + dpy + dpy;
                break;
            case Gravity.BOTTOM:
                // The box ends at y and is the text height plus two margins tall, since the
                // measured top is negative.
                textBounds.top += y - dpy - dpy - textBounds.bottom;
                textBounds.bottom = (int) (y);
                break;
        }
        canvas.drawRect(textBounds, textPaint);

        // Restores the text color after the backdrop fill.
        textPaint.setColor(0xff000040);
        canvas.drawText(text, textBounds.left + dpx, textBounds.top + textTopOffset + dpy, textPaint);
    }

    void drawText(Canvas canvas, String text, float x, float y, int fontSizeDp, int align, int marginXdp, int marginYdp) {
        drawAlignedText(canvas, 0xffffffff, text, x, y, fontSizeDp, align, marginXdp, marginYdp);
    }

    /**
     * n rows with n-1 gaps; for example 3 leads, span 100 and spacing 4 give 308.
     */
    public int getContentHeight() {
        return (settings.getLeadSpan() + rowSpacing) * visibleLeads.length - rowSpacing;
    }


    /**
     * A null config is ignored. One equal to the current config only replaces the reference,
     * without relayout. Otherwise, under the lock, this reads the surface size and builds or
     * reconfigures the LeadRenderer. It sets pixelsPerSample to getPixelsPerMv times getScale,
     * updates the tile and every trace, resets the visible rect, and marks the renderer ready and
     * unpaused.
     */
    public void setSettings(CardiogramConfig settings) {
        if (settings == null)
            return;
        if (settings.equals(this.settings)) {
            this.settings = settings;
        } else synchronized (lock) {
            this.settings = settings;
            Rect rect = holder.getSurfaceFrame();

            width = rect.width();
            height = rect.height();
            if (timeIndexer == null) {
                grid = new LeadRenderer(signalSource, settings, width, height, true, rowSpacing);
                timeIndexer = grid.layers;
            } else
                grid.configure(settings, width, height);

            float cyclesPerMilimeter = settings.getPixelsPerMv();
            double pixelsPerMilimeter = settings.getScale();
            timeScale = cyclesPerMilimeter;
            pixelsPerSample = (float) (timeScale * pixelsPerMilimeter);

            scroller.update(settings, height, width, density);
            for (int i = 0; i < leadTraces.length; i++)
                leadTraces[i].update(settings, settings.getLeadSpan(), width, density);
            visibleRect.set(0, 0, width, height);
            ready = true;
            paused = false;
        }

    }


    public void setInfo(String info) {
        synchronized (lock) {
            infoText = info;
        }
    }


    public void setLeadMask(boolean[] mask) {
        // Rebuilds visibleLeads as ascending indices of set flags; for example {t,f,t,f,f,t} gives
        // [0,2,5].
        synchronized (lock) {
            System.arraycopy(mask, 0, leadMask, 0, leadMask.length);

            int len = 0;
            for (int i = 0; i < leadMask.length; i++)
                if (leadMask[i])
                    len++;
            visibleLeads = new int[len];
            len = 0;
            for (int i = 0; i < leadMask.length; i++)
                if (leadMask[i])
                    visibleLeads[len++] = i;
        }
    }


    /**
     * Requires settings to be set already; changing fill mode also restarts scrollOffset at zero.
     */
    public void setSmoothing(boolean b) {
        settings.setFilled(b);
        scrollOffset = 0;
    }


    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
    }


    /**
     * Only staged here; draw applies it at the start of the next frame.
     */
    public void setMatrix(Matrix matrix) {
        synchronized (lock) {
            pendingMatrix.set(matrix);
            matrixChanged = true;
        }
    }

    /**
     * While paused, draw stops advancing time but keeps drawing the same data.
     */
    public void togglePause() {
        paused = !paused;
    }

    /**
     * rowMatrix becomes the view matrix with a pre-translation by row*(leadSpan+rowSpacing), so
     * each row draws from local y=0. leadMatrix keeps that translation alone for label placement
     * and stays identity for row 0.
     */
    void prepareLeadMatrix(int row) {
        rowMatrix.set(baseMatrix);
        leadMatrix.reset();
        if (row > 0) {
            leadMatrix.preTranslate(0, row * (settings.getLeadSpan() + rowSpacing));
            rowMatrix.preConcat(leadMatrix);
        }
    }

    @Override
    public void doFrame(long l) {
        final Canvas canvas = holder.lockCanvas(null);
        draw(canvas, l);
        holder.unlockCanvasAndPost(canvas);
    }
}
