/*
 * Builds, on top of CheckHiddenContainerView, a checkbox-gated numeric field for a five-digit
 * doctor id, plus a tappable help text. Tapping the help text opens an info dialog, and any other
 * click goes to the superclass. setMyDoctorId drives the checkbox and the field together.
 * getMyDoctorId returns a value only for a checked, exactly five-character entry. validate accepts
 * an unchecked box or an empty field, and otherwise requires a positive five-digit number.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.ecgdongle.model.ShareTarget;
import ru.ixrevia.petnet.R;

public class MyDoctorIdView extends CheckHiddenContainerView 
implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

    TextInputLayout inputLayout;
    EditText idInput;
    TextView helpView;

    public MyDoctorIdView(Context context) {
        this(context, null);
    }

    public MyDoctorIdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyDoctorIdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        initDoctorIdViews(attrs);
    }

    /**
     * The input goes in through addView and the help text through addSupplementalView, so the two
     * views are placed by the superclass in different ways.
     */
    private void initDoctorIdViews(AttributeSet attrs) {
        inputLayout = new TextInputLayout(getContext());
        idInput = new AppCompatEditText(getContext());
        idInput.setHint(R.string.ecgMyDoctorId);
        // A number input type brings up a digit keyboard.
        idInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The five-character length filter matches the length-five checks in getMyDoctorId and
        // validate.
        idInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
        inputLayout.addView(idInput);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(inputLayout, lp);
        
        helpView = new TextView(getContext());
        // Before API 23, setTextAppearance needs a Context argument; later versions use the
        // single-argument overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	helpView.setTextAppearance(getContext(), R.style.EcgDongle_TextAppearance_Small1);
        } else {
        	helpView.setTextAppearance(R.style.EcgDongle_TextAppearance_Small1);
        }
        helpView.setText(R.string.whatIsIt);
        
        // These values are dp converted to pixels: at density 2.0 the minimum height is 56 px and
        // the side padding is 16 px.
        int minHeight = (int) (28 * getContext().getResources().getDisplayMetrics().density);
        int h_pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        helpView.setMinHeight(minHeight);
        helpView.setPadding(h_pad, 0, h_pad, 0);
        helpView.setId(R.id.whatIsMyDoctorId);
        helpView.setOnClickListener(this);
        helpView.setGravity(Gravity.CENTER_VERTICAL);
        helpView.setBackgroundResource(R.drawable.btn_white_accented);
	    addSupplementalView(helpView);
	    // The cast assumes addSupplementalView has given the help view margin-capable layout
	    // params, so this must run after that call.
	    ViewGroup.MarginLayoutParams tlp = (ViewGroup.MarginLayoutParams) helpView.getLayoutParams();
	    // Java parses this as (-h_pad)/4 truncated toward zero: an h_pad of 16 gives -4 px and an
	    // h_pad of 8 gives -2 px, nudging the help text up toward the input.
	    tlp.topMargin = -h_pad/4;
        
        setAccentColor(getResources().getColor(R.color.accentColor));
        setCheckboxText(R.string.iKnowMyDoctor);
    }

    @Override
    public void onClick(View v) {
    	int id = v.getId();
		switch (id) {
		// The id was set on helpView during init, so only the help text is routed to the dialog.
		case R.id.whatIsMyDoctorId:
			ViewHelper.showInfoDialog(ShareTarget.MyDoctorId, getContext());
			break;
		default:
			super.onClick(v);
			break;
		}
	}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        inputLayout.setErrorEnabled(false);
    }

    @Override
    protected void onFoldChanged() {
        // When the box becomes checked, focus moves to the id field so the user can type straight
        // away.
        if (isChecked()) {
            idInput.requestFocus();
        }
    }

    public void setMyDoctorId(String id) {
        // A null or empty id unchecks the box and clears the field; any other value checks it and
        // fills the field as given.
        if (id == null || id.length() == 0) {
            setChecked(false, false);
            idInput.setText("");
        } else {
            setChecked(true, false);
            idInput.setText(id);
        }
    }

    public String getMyDoctorId() {
        // Partial entries are treated as absent, so "123" yields null even while the box is
        // checked.
        if (!isChecked() || idInput.length() != 5) return null;
        
        return idInput.getText().toString();
    }

    public boolean validate(boolean showErrors) {
        if (!isChecked()) return true;

        // An empty field passes even while checked, so validate can succeed while getMyDoctorId
        // returns null.
        if (idInput.length() == 0) return true;

        if (idInput.length() == 5) {
            try {
                int id = Integer.parseInt(idInput.getText().toString());
                // "00000" parses to 0 and fails this check, and non-numeric text throws and is
                // caught; both fall through to the error.
                if (id > 0) {
                    return true;
                }
            } catch (NumberFormatException e) {
            }
        }

        if (showErrors) {
            // The error is placed on the EditText itself, not on the TextInputLayout.
            idInput.setError(getContext().getString(R.string.shouldEnterDoctorId));
        }
        return false;
    }

}
