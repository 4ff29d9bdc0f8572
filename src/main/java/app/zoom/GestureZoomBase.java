/*
 * Shared pinch-zoom and drag handling for a view. onTouch passes each event to the scale detector,
 * then to an optional double-tap detector, then to the subclass's onTouchMotion. onScale turns a
 * pinch into separate x and y factors, clamps the running scale and scaleY to their limits, and
 * hands the corrected factors and a pivot point to the subclass's scaleAt. Subclasses own the
 * transform itself; touchMode, scale, scaleY, the pivot size and animating are state shared with
 * them.
 */
package app.zoom;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public abstract class GestureZoomBase extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener {
    // Touch modes
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Subclasses set DRAG on the first touch and onScaleBegin sets ZOOM, so drag movement stops
     * once a pinch begins.
     */
    int touchMode = NONE;
    // Handlers
    protected PointF lastTouch = new PointF();
    protected PointF startTouch = new PointF();
    protected float padding;
    protected boolean fixedAspect;
    // Limits
    protected float minScale = 1.0f;
    protected float minScaleY = 1.0f;
    protected float maxScale = 10.0f;
    protected float maxScaleY = 10.0f;
    float scale = 1.0f;
    float scaleY = 1.0f;
    ScaleGestureDetector scaleDetector;
    View view;
    boolean dirty = false;
    /**
     * -1 means unset; onScale then uses the view size instead.
     */
    protected int pivotWidth = -1;
    protected int pivotHeight = -1;
    GestureDetector doubleTapDetector;
    protected boolean doubleTapEnabled = true;
    GestureDetector.OnDoubleTapListener doubleTapListener;
    protected boolean animating = false;

    /**
     * When isActive is false, the caller must route touch events to onTouch itself.
     */
    public GestureZoomBase(View view, boolean isActive) {
        this.view = view;
        if (isActive)
            view.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), this);
    }

    /**
     * Forwards each double-tap callback to the wrapped listener but always returns false,
     * discarding the listener's own result.
     */
    private class DoubleTapDelegate implements GestureDetector.OnDoubleTapListener {

        final GestureDetector.OnDoubleTapListener listener;

        public DoubleTapDelegate(GestureDetector.OnDoubleTapListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            listener.onSingleTapConfirmed(e);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            listener.onDoubleTap(e);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            listener.onDoubleTapEvent(e);
            return false;
        }
    }

    /**
     * Animates from the current scale to 1 over 400 ms around the view centre, applying each frame
     * only the ratio to the previous value, so the factors multiply out to 1/scale; from 4, the
     * frames 4, 3, 1 apply 0.75 and then 1/3. scale itself keeps its old value until reset runs at
     * 1, and that same frame clears animating.
     */
    public void animateReset() {
        ValueAnimator animator = ValueAnimator.ofFloat(scale, 1f);
        animator.setDuration(400);
        final float centerX = view.getWidth() / 2;
        final float centerY = view.getHeight() / 2;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float lastScale = scale;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float delta = value / lastScale;
                lastScale = value;
                scaleAt(delta, delta, centerX, centerY);
                if (lastScale == 1f) {
                    reset();
                    animating = false;
                }
            }
        });

        animating = true;
        animator.start();
    }

    public void setFixedAspect(boolean fixedAspect) {
        this.fixedAspect = fixedAspect;
    }

    /**
     * Sets the content size used for the translation bounds instead of the view's own size.
     */
    public void setPivotSize(int width, int height) {
        // If the current translation falls outside the bounds for the new size, it is pulled back
        // and reported through notifyListener.
        pivotHeight = height;
        pivotWidth = width;
        if (constrainTranslation()) {
            notifyListener();
        }
    }

    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener l) {
        if (doubleTapDetector == null) {
            doubleTapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener());
        }
        // With doubleTapEnabled on, the listener is wrapped so its return values are ignored;
        // otherwise it is installed directly.
        doubleTapListener = doubleTapEnabled ? new DoubleTapDelegate(l) : l;
        doubleTapDetector.setOnDoubleTapListener(doubleTapListener);
    }

    public void setMaxScale(float idealScale) {
        maxScaleY = idealScale;
        maxScale = idealScale;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Pinches are ignored during the reset animation; returning true marks the movement as
        // handled, so it does not build up for the next call.
        if (animating) return true;
        float scaleFactorY;
        int vWidth = view.getWidth(), vHeight = view.getHeight();
        float prevScale = scale;
        float prevScaleY = scaleY;
        float scaleFactor;
        if (fixedAspect) {
            scaleFactor = detector.getScaleFactor();
            scaleFactorY = scaleFactor;
        } else {
            float x0 = detector.getPreviousSpanX();
            float x1 = detector.getCurrentSpanX();
            float y0 = detector.getPreviousSpanY();
            float y1 = detector.getCurrentSpanY();

            // Per-axis ratio of the current finger span to the previous one; a previous span of
            // zero gives a factor of 1.
            scaleFactor = x0 > 0 ? x1 / x0 : 1f;
            scaleFactorY = y0 > 0 ? y1 / y0 : 1f;

            // If one span is more than twice the other, the other axis is held; spans of 300 in x
            // and 100 in y scale only x.
            if (x0 > y0 * 2) {
                scaleFactorY = 1f;
            } else if (y0 > x0 * 2) {
                scaleFactor = 1f;
            }
        }

        // After clamping, the factor is recomputed so scaleAt lands exactly on the limit; scale 9
        // times 1.5 gives 13.5, which becomes 10 with factor 10/9.
        scale *= scaleFactor;
        if (scale > maxScale) {
            scale = maxScale;
            scaleFactor = scale / prevScale;
        } else if (scale < minScale) {
            scale = minScale;
            scaleFactor = scale / prevScale;
        }

        if (fixedAspect) {
            scaleY = scale;
            scaleFactorY = scaleFactor;
        } else {
            scaleY *= scaleFactorY;
            if (scaleY > maxScaleY) {
                scaleY = maxScaleY;
                scaleFactorY = scaleY / prevScaleY;
            } else if (scaleY < minScaleY) {
                scaleY = minScaleY;
                scaleFactorY = scaleY / prevScaleY;
            }
        }

        // zoom around the view center while the content is smaller than the view
        int cWidth = pivotWidth > 0 ? pivotWidth : vWidth;
        int cHeight = pivotHeight > 0 ? pivotHeight : vHeight;
        // Content that is 500 wide in a 1000-wide view is pivoted at the view centre at scale 1.5
        // (750 pixels) and at the pinch focus at scale 2.5 (1250 pixels).
        float centerX = cWidth * scale > vWidth ? detector.getFocusX() : vWidth / 2;
        float centerY = cHeight * scaleY > vHeight ? detector.getFocusY() : vHeight / 2;
        scaleAt(scaleFactor, scaleFactorY, centerX, centerY);
        return true;
    }

    public abstract void reset();

    public abstract void scaleAt(float factorX, float factorY, float centerX, float centerY);

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        touchMode = ZOOM;
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Handle pinch zooms.
        scaleDetector.onTouchEvent(e);
        // The double-tap detector also sees every event; onTouch's result comes only from
        // onTouchMotion.
        if (doubleTapDetector != null) doubleTapDetector.onTouchEvent(e);
        return onTouchMotion(e);
    }

    protected abstract boolean constrainTranslation();

    protected abstract void notifyListener();

    protected abstract boolean onTouchMotion(MotionEvent e);
}
