/*
 * Shows a date as an editable masked text field next to a button that opens a date picker, and
 * turns either input into a LocalDate. The pattern comes from DateFormats when the view is built;
 * the typing mask is derived from that same pattern. parseBirthDate is the single place that reads
 * the text: it runs on focus change, on editor actions and before the picker opens. The picker's
 * result and the setters write back through setBirthDate, so the field always holds formatter
 * output.
 */
package ru.ixrevia.ecgdongle.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.mask.MaskWatcher;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.TemporalAccessor;

import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.ecgdongle.util.DateFormats;
import ru.ixrevia.petnet.R;

public class DateInputView extends LinearLayoutFromResource implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private Button dateButton;
    private TextInputLayout textInput;
    private final DateTimeFormatter formatter;


    public DateInputView(Context context) {
        this(context, null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        textInput.setErrorEnabled(false);
    }


    /**
     * Empty text returns null with no error shown. Text that parses is rewritten in the
     * formatter's own form and the error is cleared. Text that fails keeps what the user typed,
     * gets the invalid-format error, and returns null.
     */
    public LocalDate parseBirthDate() {
        String textDate = textInput.getEditText().getText().toString();
        if (textDate.length() > 0) {
            try {
                TemporalAccessor date = formatter.parse(textDate);
                textInput.getEditText().setText(formatter.format(date));
                textInput.setErrorEnabled(false);
                return LocalDate.from(date);
            } catch (DateTimeParseException e) {
                textInput.setError(getResources().getString(R.string.invalidDateFormat));
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        ViewHelper.hideKeyboard(v);
        if (v.getId() == R.id.birthDateButton) {
            // The picker opens on the typed date if it parses, otherwise on today. A parse failure
            // here still sets the field error.
            LocalDate previous = parseBirthDate();
            if (previous == null) {
                previous = LocalDate.now();
            }
            int year = previous.getYear();
            // DatePickerDialog counts months from 0 and LocalDate from 1, so March (3) is passed
            // as 2.
            int month = previous.getMonth().getValue() - 1;
            int day = previous.getDayOfMonth();
            DatePickerDialog dialog = new DatePickerDialog(getContext(), this, year, month, day);
            // Limits the picker to dates up to the current moment.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            // Stops the picker's inner fields from taking focus, so the keyboard cannot be used to
            // type into them.
            dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
            dialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Turns the picker's 0-based month back into LocalDate's 1-based month.
        setBirthDate(LocalDate.of(year, month + 1, dayOfMonth));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            parseBirthDate();
        }
        // Returning false leaves the action unhandled, so the default behaviour, such as moving
        // focus, still runs after validation.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on both gaining and losing focus, so a bad value is flagged as soon as the field is
        // entered or left.
        parseBirthDate();
    }

    public void setBirthDate(String text) {
        // A string that DateFormats cannot parse is ignored and leaves the current text as it is.
        LocalDate date = DateFormats.parseDate(text);
        if (date != null) {
            setBirthDate(date);
        }
    }

    /**
     * y is a string resource id.
     */
    public void setErrorMessage(int y) {
        textInput.setError(getResources().getString(y));
    }


    public DateInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setContent(R.layout.v_date_input);
        dateButton = findViewById(R.id.birthDateButton);
        textInput = findViewById(R.id.birthDateTextInput);

        formatter = DateFormats.getDatePattern(getContext());
        // A fixed sample date-time is formatted so every field in the pattern is filled. Each
        // digit then becomes '#', so a pattern like dd.MM.yyyy gives the mask ##.##.####.
        String withSharps =
                formatter.format(LocalDateTime.of(2011, 11, 11, 12, 0));
        withSharps = withSharps.replaceAll("\\d", "#");

        textInput.getEditText().setOnFocusChangeListener(this);
        // This watcher is added before the MaskWatcher, so it clears the error on every edit,
        // including the mask's own changes.
        textInput.getEditText().addTextChangedListener(this);
        textInput.getEditText().addTextChangedListener(new MaskWatcher(withSharps));
        textInput.getEditText().setOnEditorActionListener(this);
        dateButton.setOnClickListener(this);
    }


    public void setBirthDate(LocalDate date) {
        if (date == null) {
            // A null date clears the field. The text watcher then disables any error.
            textInput.getEditText().setText("");
        } else {
            String text = formatter.format(date);
            textInput.getEditText().setText(text);
            textInput.getEditText().setText(text);
            textInput.setErrorEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
