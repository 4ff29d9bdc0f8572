/*
 * Callback that accepts a single View.
 */
package ru.ixrevia.ecgdongle.view;

import android.view.View;

public interface ViewConsumer {
    void accept(View view);
}
