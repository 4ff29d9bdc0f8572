/*
 * Combines a spinner of bio types with a text field for a custom value, which applies when the
 * spinner's last entry is selected. Selecting that last entry shows the text field and fixes the
 * spinner's width to the selected item's width plus padding. Any other entry hides the field and
 * lets the spinner wrap its content again. The getters choose between the adapter's entry and the
 * typed text using the same last-position test. Releasing a touch on the spinner hides the soft
 * keyboard.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.petnet.R;

public class BioTypeInput extends LinearLayoutFromResource implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
    private final Spinner spinner;
    private final TextInputLayout inputLayout;
    private final BioTypeAdapter bioTypeAdapter;

    /**
     * Returns the adapter's display item for any position before the last, and the typed text at
     * the last position. For example, with 4 entries, positions 0 to 2 return the adapter item and
     * position 3 returns the field's text.
     */
    public String getBioType() {
        int pos = spinner.getSelectedItemPosition();
        if (pos < bioTypeAdapter.getCount() - 1) {
            return bioTypeAdapter.getItem(pos);
        }

        return inputLayout.getEditText().getText().toString();
    }

    /**
     * Uses the same split as getBioType but returns the adapter's code for the position rather
     * than its display item. In the custom case both getters yield the same typed text.
     */
    public String getBioTypeCode() {
        int pos = spinner.getSelectedItemPosition();
        if (pos < bioTypeAdapter.getCount() - 1) {
            return bioTypeAdapter.getBioType(pos);
        }

        return inputLayout.getEditText().getText().toString();
    }

    public TextInputLayout getBioTypeEditText() {
        return inputLayout;
    }

    /**
     * Returns the field's text whatever the spinner position is, unlike getBioType.
     */
    public String getBioTypeInputText() {
        return inputLayout.getEditText().getText().toString();
    }

    public int getBioTypePos() {
        return spinner.getSelectedItemPosition();
    }

    public BioTypeInput(Context context) {
        this(context, null);
    }

    public BioTypeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * setContent must run before the lookups, because both views come from the inflated layout.
     */
    public BioTypeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContent(R.layout.v_bio_type);
        setGravity(Gravity.CENTER_VERTICAL);

        spinner = findViewById(R.id.bioTypeSpinner);
        inputLayout = findViewById(R.id.bioTypeEditText);

        bioTypeAdapter = new BioTypeAdapter(getContext());
        spinner.setAdapter(bioTypeAdapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.bioTypeSpinner) {
            boolean fold = false;

            // The last item means a custom bio type entered as text
            if (position == bioTypeAdapter.getCount() - 1) {
                fold = true;
            }
            // The text field is shown only for the custom entry.
            inputLayout.setVisibility(fold ? VISIBLE : GONE);

            if (fold) {
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                // Fixes the spinner width to the selected item's view plus the spinner's own
                // horizontal padding. For example, a 120px item with 8px padding on each side
                // gives 136px.
                lp.width = view.getWidth() + parent.getPaddingLeft() + parent.getPaddingRight();
                parent.setLayoutParams(lp);
            } else {
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                // Restores content wrapping once a predefined type is chosen again.
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                parent.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            ViewHelper.hideKeyboard(v);
        }

        // Returns false so the touch is not consumed and the spinner still handles it normally.
        return false;
    }

    public void setBioType(int type, String bioTypeString) {
        // Passing false selects without animation. The text is set even for a non-custom position,
        // so it stays readable through getBioTypeInputText.
        spinner.setSelection(type, false);
        inputLayout.getEditText().setText(bioTypeString);
    }

    public void setProfile(PatientInfo profile) {
        // Unlike setBioType, the stored free text is copied into the field only when btp is the
        // last, custom position.
        spinner.setSelection(profile.btp, false);
        if (profile.btp == bioTypeAdapter.getCount() - 1) {
            inputLayout.getEditText().setText(profile.bioType);
        }
    }

}
