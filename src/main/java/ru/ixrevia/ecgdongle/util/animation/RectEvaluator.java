/*
 * Linear Rect interpolation for animators, returning a new Rect and leaving both inputs unchanged.
 */
package ru.ixrevia.ecgdongle.util.animation;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator<Rect> {
    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // Each edge moves by fraction times its distance, truncated toward zero: left 0 to 10 at
        // 0.5 gives 5, and 0 to -3 gives -1.
        return new Rect(startValue.left + (int) (fraction * (endValue.left - startValue.left)),
                startValue.top + (int) (fraction * (endValue.top - startValue.top)),
                startValue.right + (int) (fraction * (endValue.right - startValue.right)),
                startValue.bottom + (int) (fraction * (endValue.bottom - startValue.bottom))
        );
    }
}
