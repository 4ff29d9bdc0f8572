/*
 * Moves a float toward a target over one fixed-length ValueAnimator run, with constant
 * acceleration in the first half and a constant opposite change of speed in the second. The two
 * are chosen so the value lands on the target with zero speed. Calling animateTo mid-run restarts
 * from the last reported position and speed, so a changed target continues without a jump; each
 * frame's value goes to the callback.
 */
package ru.ixrevia.ecgdongle.util;

import android.animation.ValueAnimator;

/**
 * Creates motion that by default starts with acceleration and ends with deceleration.
 * Note: there is no zero acceleration time interval.
 */
public class EasedValueAnimator {
    public interface ValueCallback {
        void onValueChanged(float value);
    }

    private final ValueCallback callback;
    private final ValueAnimator animator;
    private float target;

    private float startOffset = 0;
    private float startVelocity = 0;
    private float acceleration = 0;
    private float jerk = 0;

    private float position = 0;
    private float velocity = 0;

    public EasedValueAnimator(ValueCallback callback) {
        this.callback = callback;
        this.animator = ValueAnimator.ofFloat(0, 1).setDuration(400);
        animator.addUpdateListener(this::updateMotion);
    }

    private void updateMotion(ValueAnimator a) {
        // t runs from 0 to 1 over the run, and velocity is measured in value units per whole run.
        float t = a.getAnimatedFraction();
        if (t < 0.5f) {
            velocity = startVelocity + acceleration * t;
            position = startOffset + startVelocity * t + acceleration * t * t * 0.5f;
        } else {
            float dt = t - 0.5f;
            velocity = startVelocity + acceleration * 0.5f + jerk * dt;
            // Starts from the state at t = 0.5 (speed startVelocity + acceleration/2, distance
            // startVelocity/2 + acceleration/8) and adds the second-half terms.
            position = startOffset + startVelocity * t + acceleration * 0.125f + acceleration * 0.5f * dt + jerk * dt * dt * 0.5f;
        }
        callback.onValueChanged(position);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void animateTo(float y) {
        if (target == y)
            return;
        startOffset = position;
        startVelocity = velocity;
        target = y;

        animator.cancel();

        // The first half's acceleration covers the remaining distance; the second half's follows from it
        float delta = target - position;
        // Solving position(1) = target gives 0.75 * velocity + 0.25 * acceleration = delta; from
        // rest with delta 100, acceleration is 400.
        acceleration = (delta - velocity * 1.5f * 0.5f) / 0.25f;
        // Makes the speed at t = 1 zero; in that example jerk is -400, the value passes 50 at t =
        // 0.5 and stops at 100.
        jerk = -velocity / 0.5f - acceleration;
        animator.start();
    }
}
