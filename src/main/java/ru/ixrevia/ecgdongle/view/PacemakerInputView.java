/*
 * Builds, on top of CheckHiddenContainerView, a checkbox-gated free-text field for a pacemaker
 * type, wrapped in a TextInputLayout that is added to the container. getPacemakerType reads the
 * field only while the box is checked. setPacemakerType checks the box and fills the field.
 * onFoldChanged moves focus to the field when the box becomes checked.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.petnet.R;

public class PacemakerInputView extends CheckHiddenContainerView {

    EditText typeInput;

    public PacemakerInputView(Context context) {
        // Chains to the two-argument constructor, which runs initPacemakerViews, so every constructor
        // initializes exactly once.
        this(context, null);
    }

    public PacemakerInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPacemakerViews(attrs);
    }

    /**
     * This constructor does not chain to the others, so it calls initPacemakerViews itself.
     */
    public PacemakerInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPacemakerViews(attrs);
    }

    private void initPacemakerViews(AttributeSet attrs) {
        setAccentColor(getResources().getColor(R.color.accentColor));
        setCheckboxText(R.string.iHavePacemaker);

        // Unlike the doctor-id field, this field has no input type or length filter, so any text
        // is accepted.
        TextInputLayout inputLayout = new TextInputLayout(getContext());
        typeInput = new AppCompatEditText(getContext());
        typeInput.setHint(R.string.pacemakerType);
        inputLayout.addView(typeInput);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(inputLayout, lp);
    }

    @Override
    protected void onFoldChanged() {
        if (isChecked()) {
            typeInput.requestFocus();
        }
    }

    public String getPacemakerType() {
        // An unchecked box gives null, while a checked box with an empty field gives "", so
        // callers can tell "no pacemaker" apart from "type not entered".
        return isChecked() ? typeInput.getText().toString() : null;
    }

    /**
     * Checks the box without animation and fills the type field; an empty type keeps the box
     * checked, as getPacemakerType reads it.
     */
    public void setPacemakerType(String type) {
        setChecked(true, false);
        typeInput.setText(type);
    }

}
