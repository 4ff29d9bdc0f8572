/*
 * Draws a small dial whose rings are computed on each draw from the uptime elapsed since start(),
 * so the picture follows the clock rather than a frame count. While running, a self-rescheduling
 * Runnable invalidates the drawable every FRAME_DELAY ms. start() records the start time and
 * queues the first frame. stop() removes any queued frame, and draw then shows only the faint
 * track. draw compares the elapsed time against the three durations to choose the phase. setAlpha
 * and setColorFilter apply to both paints.
 */
package ru.ixrevia.ecgdongle.view.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Small clock dial beside the research timer. A ring fills over the first (start) period, a
 * second, thinner ring fills over the middle period, and after that a sweep repeats every end
 * period. Time counts from start(); stop() clears the dial.
 */
public class AnimatedTimeDrawable extends Drawable implements Animatable {

    /**
     * About 20 redraws per second. A frame only invalidates and the angle is read from the clock
     * in draw, so a late frame does not shift the shown time.
     */
    private static final long FRAME_DELAY = 50;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Defaults are 30 s, 10 min and 30 s. setDurations replaces a value only with a positive one,
     * so the divisions and modulo in draw never see zero.
     */
    private int startDuration = 30000, middleDuration = 600000, endDuration = 30000;
    private long startTime;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A frame already queued before stop() ends here without rescheduling itself.
            if (!running) return;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    };

    public AnimatedTimeDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The dial is a 20 dp square; at density 2 it is 40 px with 4 px strokes.
        int size = Math.round(20 * density);
        setBounds(0, 0, size, size);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x33000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0xFF4CAF50);
    }

    /**
     * All three are in milliseconds; a value of 0 or less leaves that period unchanged.
     */
    public void setDurations(int start, int middle, int end) {
        if (start > 0) startDuration = start;
        if (middle > 0) middleDuration = middle;
        if (end > 0) endDuration = end;
        invalidateSelf();
    }

    @Override
    public void start() {
        // A second start() keeps the first startTime instead of restarting the count.
        if (running) return;
        running = true;
        startTime = SystemClock.uptimeMillis();
        scheduleSelf(frame, startTime + FRAME_DELAY);
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(frame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        oval.set(getBounds());
        // Insetting by the stroke width keeps the round-capped stroke inside the bounds.
        oval.inset(inset, inset);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (!running) return;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (elapsed < startDuration) {
            // The ring starts at twelve o'clock (-90°). For example, 15000 ms of 30000 gives 180°.
            canvas.drawArc(oval, -90, 360f * elapsed / startDuration, false, ringPaint);
            return;
        }
        // The minimum is reached: the outer ring stays full.
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        elapsed -= startDuration;
        // Both rings use the same paint; the inner ring sits two stroke widths further in.
        oval.inset(2 * inset, 2 * inset);
        if (elapsed < middleDuration) {
            canvas.drawArc(oval, -90, 360f * elapsed / middleDuration, false, ringPaint);
        } else {
            // For example, 645000 ms after start: 645000 - 30000 - 600000 = 15000, and 15000 %
            // 30000 = 15000, which draws 180°.
            long phase = (elapsed - middleDuration) % endDuration;
            canvas.drawArc(oval, -90, 360f * phase / endDuration, false, ringPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // The track is kept at a fifth of the given alpha. At 255 this is 51 (0x33), the same
        // alpha as its initial colour.
        trackPaint.setAlpha(alpha / 5);
        ringPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the track is partly transparent and the area outside the circle is
        // never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
