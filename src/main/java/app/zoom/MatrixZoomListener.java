/*
 * Zoom handler built on android.graphics.Matrix in view pixels: pinches post-scale about the pivot
 * and drags post-translate by the finger delta. After each change computeOffset pulls the
 * translation back, so pivot-sized content, plus padding in height, stays centred when smaller
 * than the view and covers it when larger. Each change is pushed to the MatrixListener as the same
 * Matrix instance, and the constructor sends it the identity matrix.
 */
package app.zoom;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class MatrixZoomListener extends GestureZoomBase {
    public interface MatrixListener {
        void onMatrixChanged(Matrix matrix);
    }

    float[] matrixValues = new float[9];
    MatrixListener listener;
    Matrix matrix = new Matrix();

    public MatrixZoomListener(View view, boolean isActive, MatrixListener listener) {
        super(view, isActive);
        matrix.reset();
        this.listener = listener;
        // The listener is called here at once, so it must be non-null.
        listener.onMatrixChanged(this.matrix);
    }

    @Override
    protected boolean constrainTranslation() {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        matrix.getValues(matrixValues);
        float translationX = matrixValues[Matrix.MTRANS_X];
        float translationY = matrixValues[Matrix.MTRANS_Y];
        float deltaX = 0, deltaY = 0;

        // Scaled content length per axis, using the pivot size with scale and scaleY.
        deltaX = computeOffset(translationX, viewWidth, pivotWidth * scale);
        deltaY = computeOffset(translationY, viewHeight, pivotHeight * scaleY + padding);

        if (deltaX != 0 || deltaY != 0) {
            matrix.postTranslate(deltaX, deltaY);
            return true;
        }
        return false;
    }

    @Override
    protected void notifyListener() {
        dirty = true;
        listener.onMatrixChanged(matrix);
    }

    @Override
    public void scaleAt(float factorX, float factorY, float centerX, float centerY) {
        matrix.postScale(factorX, factorY, centerX, centerY);
        constrainTranslation();
        dirty = true;
        listener.onMatrixChanged(matrix);
    }

    @Override
    protected boolean onTouchMotion(MotionEvent e) {
        matrix.getValues(matrixValues);
        PointF curr = new PointF(e.getX(), e.getY());
        float dx, dy;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(e.getX(), e.getY());
                startTouch.set(lastTouch);
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    dx = curr.x - lastTouch.x;
                    dy = curr.y - lastTouch.y;
                    matrix.postTranslate(dx, dy);
                    constrainTranslation();
                    lastTouch.set(curr.x, curr.y);
                    dirty = true;
                    listener.onMatrixChanged(matrix);
                }
                break;
        }
        return true;
    }

    @Override
    public void reset() {
        matrix.reset();
        scale = 1;
        scaleY = 1;
    }

    /**
     * Returns the shift that moves translation into the allowed range; in a 1000-pixel view, 600
     * of content fixes translation at 200, so 50 yields +150, while 1500 of content allows -500 to
     * 0, so 100 yields -100.
     */
    float computeOffset(float translation, float max, float length) {
        float minCoord = length <= max ? (max - length) / 2f : max - length;
        float maxCoord = length <= max ? (max - length) / 2f : 0;

        if (translation < minCoord) {
            return -translation + minCoord;
        } else if (translation > maxCoord) {
            return -translation + maxCoord;
        }
        return 0;
    }
}
