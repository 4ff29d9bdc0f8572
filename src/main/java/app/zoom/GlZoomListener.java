/*
 * OpenGL variant of the zoom handler, in which gestures edit a 4x4 matrix that other code reads
 * through getMatrix. scaleAt converts the pixel pivot into the matrix's untransformed coordinates
 * before scaling, and drags translate by a fraction of the view size. After each change the clamps
 * keep the bounds rectangle covering the -1 to 1 range. Changes only set dirty; notifyListener
 * calls nobody, so readers have to check dirty or fetch the matrix themselves.
 */
package app.zoom;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Keeps the transform as a column-major OpenGL 4x4 matrix in normalized device coordinates, -1 to
 * 1 with y pointing up. Elements 0 and 5 are the scales; 12 and 13 are the translation. getMatrix
 * copies it under the lock that reset, applyScaleAt, translateBy and the clamps take.
 */
public class GlZoomListener extends GestureZoomBase {
    /**
     * Window for the two-finger tap: the platform double-tap timeout plus 100 ms, measured from
     * the first finger going down.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + 100;
    private final float[] matrix = new float[16];
    private final float[] tempMatrix = new float[16];
    /**
     * Preallocated so no arrays are created per gesture; scratchMatrix holds a copy of the matrix
     * because multiplyMM's result must not overlap its inputs.
     */
    private final float[] scratchMatrix = new float[16];
    /**
     * Content rectangle in device coordinates, with top 1 and bottom -1 because y points up.
     */
    private final RectF bounds = new RectF(-1, 1, 1, -1);
    long lastDownTime;
    int pointerCount;

    public GlZoomListener(View view, boolean isActive) {
        super(view, isActive);
        Matrix.setIdentityM(matrix, 0);
    }

    @Override
    protected boolean constrainTranslation() {
        synchronized (matrix) {
            // Both clamps run before the results are combined, so neither is skipped.
            boolean yClamp = clampY();
            boolean xClamp = clampX();
            return xClamp || yClamp;
        }
    }

    @Override
    protected void notifyListener() {
        dirty = true;
    }

    @Override
    public void scaleAt(float factorX, float factorY, float centerX, float centerY) {
        // With a view 1000 wide, centerX 750 maps to 0.5; subtracting a translation of 0.2 and
        // dividing by a scale of 2 gives 0.15 in content coordinates.
        float zeroX = centerX / view.getWidth() * 2 - 1;
        float zeroY = 1 - centerY / view.getHeight() * 2f;

        zeroX = (zeroX - matrix[12]) / matrix[0];
        zeroY = (zeroY - matrix[13]) / matrix[5];

        applyScaleAt(factorX, factorY, zeroX, zeroY);
        constrainTranslation();
        dirty = true;
    }

    @Override
    protected boolean onTouchMotion(MotionEvent e) {
        PointF curr = new PointF(e.getX(), e.getY());
        float dx, dy;
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends a pinch, or a one-finger gesture.
                if (touchMode == ZOOM || pointerCount == 1) {
                    touchMode = NONE;
                }
                return false;
            // The reset needs DRAG mode, so the two fingers must not have started a pinch, exactly
            // two pointers counted at the last pointer-down, no animation running, and the release
            // inside the tap window.
            case MotionEvent.ACTION_UP:
                // a quick two-finger tap resets the zoom
                if (touchMode == DRAG && pointerCount == 2 & !animating
                        && System.currentTimeMillis() - lastDownTime < doubleTapTimeout) {
                    animateReset();
                }
                touchMode = NONE;
                return false;
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                lastDownTime = System.currentTimeMillis();
                lastTouch.set(e.getX(), e.getY());
                startTouch.set(lastTouch);
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount = e.getPointerCount();
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    dx = curr.x - lastTouch.x;
                    dy = curr.y - lastTouch.y;
                    // A 100-pixel drag on a 1000-pixel view is 0.1; translateBy turns it into 0.1
                    // in content units at scale 2, which moves the content 0.2 in device
                    // coordinates. y is negated because screen y grows downward.
                    translateBy(dx / view.getWidth(), -dy / view.getHeight());
                    constrainTranslation();
                    lastTouch.set(curr.x, curr.y);
                    dirty = true;
                }
                break;
        }
        // Down and move events return true so the view keeps receiving the gesture; up events
        // return false.
        return true;
    }

    @Override
    public void reset() {
        synchronized (matrix) {
            Matrix.setIdentityM(matrix, 0);
            scale = 1;
            scaleY = 1;
        }
    }

    /**
     * If the scaled right edge of the bounds is left of +1, the content is shifted to meet +1;
     * otherwise, if the left edge is right of -1, it is shifted to meet -1. At scale 2 with
     * translation 1.5, the left edge is -0.5, so the translation becomes 1.
     */
    boolean clampX() {
        float leftEdge = matrix[12] + matrix[0] * bounds.right;
        if (leftEdge < 1) {
            matrix[12] = 1 - matrix[0] * bounds.right;
            return true;
        }
        leftEdge = matrix[12] + matrix[0] * bounds.left;
        if (leftEdge > -1) {
            matrix[12] = -1 - matrix[0] * bounds.left;
            return true;
        }
        return false;
    }

    boolean clampY() {
        float topEdge = matrix[13] + matrix[5] * bounds.top;
        if (topEdge < 1) {
            matrix[13] = 1 - matrix[5] * bounds.top;
            return true;
        }
        float bottomEdge = matrix[13] + matrix[5] * bounds.bottom;
        if (bottomEdge > -1) {
            // Content no taller than the 2-unit range is centred at translation 0 instead of
            // pinned; a change is reported only if it actually moved.
            if (topEdge - bottomEdge <= 2) {
                boolean changed = matrix[13] != 0;
                matrix[13] = 0;
                return changed;
            } else {
                matrix[13] = -1 - matrix[5] * bounds.bottom;
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the 16 floats under the lock, so the caller does not see a partly applied update from
     * the locked methods.
     */
    public void getMatrix(float[] ma) {
        synchronized (matrix) {
            System.arraycopy(matrix, 0, ma, 0, 16);
        }
    }

    /**
     * Post-multiplies by a scale whose translation z - d*z keeps (zx, zy) fixed; with zx 0.5 and
     * dx 2 the translation is -0.5, and 2 * 0.5 - 0.5 returns 0.5.
     */
    void applyScaleAt(float dx, float dy, float zx, float zy) {
        synchronized (matrix) {
            Matrix.setIdentityM(tempMatrix, 0);
            tempMatrix[0] = dx;
            tempMatrix[5] = dy;
            tempMatrix[12] = zx - dx * zx;
            tempMatrix[13] = zy - dy * zy;
            System.arraycopy(matrix, 0, scratchMatrix, 0, 16);
            Matrix.multiplyMM(matrix, 0, scratchMatrix, 0, tempMatrix, 0);
        }
    }

    /**
     * Takes effect at the next clamp; setting it does not move the content.
     */
    public void setBounds(RectF bnds) {
        bounds.set(bnds);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        touchMode = ZOOM;
        return true;
    }

    void translateBy(float dx, float dy) {
        synchronized (matrix) {
            float scaledDx = dx * 2 / matrix[0], scaledDy = dy * 2 / matrix[5];
            Matrix.translateM(matrix, 0, scaledDx, scaledDy, 0);
        }
    }
}
