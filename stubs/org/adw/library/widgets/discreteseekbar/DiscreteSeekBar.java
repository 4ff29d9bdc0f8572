/*
 * Stand-in for org.adw.library.widgets.discreteseekbar:discreteseekbar (view DiscreteSeekBar),
 * which no registry serves. Only the members the app calls, plus what a view needs to be inflated,
 * drawn and dragged: a track, the part of it up to the value in the accent colour, and a thumb.
 * The value stays within [min, max]; dragging the thumb sets it and tells the listener
 * (start, each change, stop); a value set from code tells the listener with fromUser false.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private static final int DEFAULT_MAX = 100;
    private static final int DISABLED_ALPHA = 0x61;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float trackHeight;
    private final float thumbRadius;
    private final float pressedThumbRadius;

    private int min = 0;
    private int max = DEFAULT_MAX;
    private int value = 0;
    private boolean dragging;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // attrs goes only to View. The dsb_min, dsb_max, dsb_value and colour attributes that
        // DiscreteSeekBar reads from XML are ignored here, so a view inflated from a layout always
        // starts at min 0, max 100 and value 0.
        super(context, attrs, defStyleAttr);
        final float density = context.getResources().getDisplayMetrics().density;
        trackHeight = 2 * density;
        thumbRadius = 6 * density;
        pressedThumbRadius = 9 * density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(trackHeight);
        progressPaint.setColor(resolveAccentColor(context));
        progressPaint.setStrokeWidth(trackHeight * 2);
        // The view is focusable, but no key handling follows. DiscreteSeekBar moves its value with
        // the left and right D-pad keys, and this stub ignores keys.
        setFocusable(true);
    }

    private static int resolveAccentColor(Context context) {
        final TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true)
                && typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return Color.DKGRAY;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setMin(int min) {
        this.min = min;
        if (this.min > max) {
            setMax(this.min + 1);
        }
        if (value < this.min) {
            setProgress(this.min);
        }
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        if (this.max < min) {
            setMin(this.max - 1);
        }
        if (value > this.max) {
            setProgress(this.max);
        }
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getProgress() {
        return value;
    }

    private void setProgress(int progress, boolean fromUser) {
        final int clamped = Math.max(min, Math.min(max, progress));
        if (clamped != value) {
            value = clamped;
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = (int) Math.ceil(pressedThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + pressedThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - pressedThumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = trackLeft();
        final float right = trackRight();
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float fraction = max > min ? (value - min) / (float) (max - min) : 0f;
        final float thumbX = left + (right - left) * fraction;
        final int alpha = isEnabled() ? 0xff : DISABLED_ALPHA;
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        canvas.drawLine(left, centerY, right, centerY, trackPaint);
        canvas.drawLine(left, centerY, thumbX, centerY, progressPaint);
        canvas.drawCircle(thumbX, centerY, dragging ? pressedThumbRadius : thumbRadius, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No value indicator is shown while dragging. DiscreteSeekBar pops up a floating
                // bubble with the current value above the pressed thumb, and this stub only
                // enlarges the thumb.
                dragging = true;
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    trackTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTo(event.getX());
                    }
                    dragging = false;
                    setPressed(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTo(float x) {
        final float left = trackLeft();
        final float right = trackRight();
        if (right <= left) {
            return;
        }
        final float fraction = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        setProgress(min + Math.round(fraction * (max - min)), true);
    }
}
