/*
 * Runs a Validator on a TextInputLayout's text after every edit. bind attaches a ValidationWatcher
 * to the layout's EditText and returns this binder, so one validator can be chained over several
 * fields. Only afterTextChanged is used; it hands the layout and the edited text to the validator.
 */
package ru.ixrevia.ecgdongle.view.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputBinder {

    /**
     * The field is not final, and each watcher reads it at call time, so replacing it changes
     * validation for fields already bound.
     */
    Validator validator;

    public TextInputBinder(Validator validator) {
        this.validator = validator;
    }

    public TextInputBinder bind(TextInputLayout view) {
        // getEditText returns null when the layout has no EditText child, so bind must run after
        // the layout holds one.
        view.getEditText().addTextChangedListener(new ValidationWatcher(view));
        return this;
    }

    public interface Validator {

        void validate(TextInputLayout view, Editable s);
    }

    public class ValidationWatcher implements TextWatcher {

        private final TextInputLayout layout;

        public ValidationWatcher(TextInputLayout view) {
            this.layout = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validator.validate(layout, s);
        }
    }
}
