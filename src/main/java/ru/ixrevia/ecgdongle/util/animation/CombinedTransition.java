package ru.ixrevia.ecgdongle.util.animation;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

/**
 * Moves and resizes the targets while fading appearing and disappearing ones, all at once.
 */
public class CombinedTransition extends TransitionSet {

    public CombinedTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new Fade());
    }
}
