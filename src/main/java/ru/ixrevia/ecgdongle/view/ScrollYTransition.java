/*
 * Platform android.transition version of the same scrollY animation. It captures the current
 * scroll as the start value. The end value is either the new scroll or the top offset of the given
 * target view. When the values differ, it animates from the start value to the end value after
 * resetting the view to the start value.
 */
package ru.ixrevia.ecgdongle.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

public class ScrollYTransition extends Transition {
    final static String PROP_SCROLL_Y = "ru.ixrevia:changeScroll:y";
    final View target;

    public ScrollYTransition(View target) {
        this.target = target;
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if(target == null)
            transitionValues.values.put("ru.ixrevia:changeScroll:y", transitionValues.view.getScrollY());
        else
            transitionValues.values.put(PROP_SCROLL_Y, target.getTop());
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROP_SCROLL_Y, transitionValues.view.getScrollY());
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        View view = endValues.view;
        // Both values are boxed Integer put by the capture methods; a missing value would fail on
        // unboxing here.
        int startScrollY = (int) startValues.values.get(PROP_SCROLL_Y);
        int endScrollY = (int) endValues.values.get(PROP_SCROLL_Y);
        if(startScrollY != endScrollY){
            // Resets to the start scroll so the animator does not begin from the end scene's
            // position.
            view.setScrollY(startScrollY);
            return ObjectAnimator.ofInt(view, "scrollY", startScrollY, endScrollY);
        }
        return null;
    }
}
