package ru.ixrevia.ecgdongle.view.widget;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Clears a watched layout's error as soon as its text is edited; the form validates again when
 * it is submitted.
 */
public class InputWatcher extends TextInputBinder {

    public InputWatcher() {
        super((view, s) -> view.setError(null));
    }

    /**
     * Returns this so several layouts can be watched in a chain.
     */
    public InputWatcher watch(TextInputLayout view) {
        bind(view);
        return this;
    }
}
