/*
 * Asks a scrolling container to bring the given child view into sight.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.view.View;

public interface ScrollCallback {
    void scrollTo(View view);
}
