/*
 * Fades a view's alpha with a ValueAnimator, making the view VISIBLE before a fade starts and GONE
 * once a fade to zero finishes. targetAlpha records where the latest request is heading, so a
 * repeated request for the same value does nothing. A new request cancels the running fade and
 * starts from the view's current alpha.
 */
package ru.ixrevia.ecgdongle.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class AlphaFader {
    private final View view;
    private ValueAnimator animator;
    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            float alpha = (Float) animation.getAnimatedValue();
            view.setAlpha(alpha);
        }
    };
    private final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
        // Detaches this shared listener from the cancelled animator and clears the field, so the
        // next fade builds a fresh animator.
        @Override public void onAnimationCancel(Animator animation) {
            animation.removeListener(this);
            animator = null;
        }

        @Override public void onAnimationEnd(Animator animation) {
            if (targetAlpha == 0)
                view.setVisibility(View.GONE);
            animator = null;
        }
    };
    private float targetAlpha;

    public AlphaFader(View view) {
        this.view = view;
        // A view that is not VISIBLE is treated as already being at alpha 0.
        targetAlpha = view.getVisibility() == View.VISIBLE ? view.getAlpha() : 0f;
    }

    public void animateAlpha(float alpha, int duration) {
        if (targetAlpha == alpha)
            return;
        float current = view.getAlpha();
        // A hidden view counts as alpha 0, so fading in a GONE view runs from 0 up to the target.
        if (view.getVisibility() != View.VISIBLE)
            current = 0;

        if (animator != null)
            animator.cancel();
        targetAlpha = alpha;
        // There is nothing to animate when the view already sits at the new target, such as a
        // hidden view asked for 0.
        if (current == targetAlpha)
            return;

        view.setVisibility(View.VISIBLE);
        animator = ValueAnimator.ofFloat(current, targetAlpha);
        animator.setDuration(duration);
        animator.addUpdateListener(updateListener);
        animator.addListener(endListener);
        animator.start();
    }
}
