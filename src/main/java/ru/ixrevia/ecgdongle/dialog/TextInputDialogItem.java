/*
 * Dialog content with a message, one text field and an optional checkbox, all configured from a
 * PasswordPrompt. When OK is pressed, it reports the typed text and the checkbox state to a
 * ConfirmListener. Cancel, dismiss and creation do nothing. show() passes this object to
 * AlertDialogBuilder, which calls createView before any button can fire, so the view fields are
 * set by the time onPositive reads them.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.petnet.R;

public class TextInputDialogItem implements AlertDialogBuilder.DialogContent {

    private final PasswordPrompt params;
    private final ConfirmListener callback;
    /**
     * Null until createView runs; onPositive depends on it being set.
     */
    private TextInputLayout inputLayout;
    private CheckBox checkBox;

    public TextInputDialogItem(PasswordPrompt params, ConfirmListener callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    public String getTitle(Context context) {
        return params.title;
    }

    @Override
    public View createView(Context context) {
        // Inflated with no parent, because the AlertDialog attaches the view itself.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
        TextView message = view.findViewById(android.R.id.message);
        inputLayout = view.findViewById(R.id.inputLayout);
        checkBox = view.findViewById(android.R.id.checkbox);
        message.setText(params.message);
        inputLayout.setHint(params.label);
        // A masked prompt enables the visibility toggle and switches the field to password input;
        // a plain text class with the password variation is needed for the text to be hidden.
        if (params.masked) {
            inputLayout.setPasswordVisibilityToggleEnabled(params.masked);
            inputLayout.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        // A null checkbox label hides the checkbox entirely, with no space left for it.
        if (params.checkBoxText == null) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setText(params.checkBoxText);
        }
        return view;
    }

    @Override
    public void onPositive() {
        // The field's Editable is passed on as the CharSequence, not a String copy.
        Editable input = inputLayout.getEditText().getText();
        callback.onConfirm(params, input, checkBox.isChecked());
    }

    @Override
    public void onNegative() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onCreated(AlertDialog dialog) {

    }

    /**
     * Each call builds and shows a new dialog around this same instance, which replaces the stored
     * view references.
     */
    public void show(Context context) {
        new AlertDialogBuilder(context, this).show();
    }

    public interface ConfirmListener {
        void onConfirm(PasswordPrompt params, CharSequence input, boolean checked);
    }


}
