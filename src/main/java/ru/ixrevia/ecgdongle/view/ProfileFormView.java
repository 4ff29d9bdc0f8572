/*
 * Android form that shows patient details, checks them and writes them into a PatientInfo. The
 * layout v_profile_form is inflated once in the constructor, and every input is looked up by id
 * into a final field. A shared PatientFormModel (constraints) holds each field's visibility,
 * requiredness, value type and range rules. That model drives updateVisibility, the validate*
 * methods and which inputs getProfile and saveState read. setProfile fills the inputs from an
 * object and keeps it, so a later getProfile writes the edits back into that same instance.
 * saveState and restoreState round-trip the input text through Bundle keys prefixed "srv.".
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.LocalDate;

import app.util.DecimalFormatter;
import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.AgeUnit;
import ru.ixrevia.ecgdongle.model.Disease;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.Posture;
import ru.ixrevia.ecgdongle.model.WeightUnit;
import ru.ixrevia.ecgdongle.util.DateFormats;
import ru.ixrevia.ecgdongle.util.HsvTinter;
import ru.ixrevia.ecgdongle.view.model.ExportAction;
import ru.ixrevia.ecgdongle.view.model.ProfileField;
import ru.ixrevia.ecgdongle.view.model.ValueType;
import ru.ixrevia.ecgdongle.view.widget.InputWatcher;
import ru.ixrevia.petnet.R;

public class ProfileFormView extends LinearLayoutFromResource implements View.OnTouchListener {
	/**
	 * Five spacer views, indexed by a field's offset from ProfileField.Spacer1 in getFieldView.
	 */
	private final View[] spacers = new View[5];
	private final TextInputLayout nameView;
	private final TextInputLayout ownerSurnameView;
	private final ViewGroup ageContainer;
	private final TextInputLayout ageView;
	private final Spinner ageUnitsSpinner;

	private final ViewGroup weightContainer;
	private final TextInputLayout weightView;
	private final Spinner weightUnitsSpinner;
	private final TextInputLayout heightView;
	private final DateInputView birthDateView;

	private final Switch sexSwitch;
	private final BorneDiseasesView borneDiseasesView;
	private final TextInputLayout emailView;
	private final TextInputLayout commentView;

	private final Spinner stanceSpinner;
	private final ViewGroup stanceContainer;
	private final MyDoctorIdView myDoctorIdView;
	private final PacemakerInputView pacemakerView;
	private final BioTypeInput bioTypeInput;
	private final TextInputLayout breedView;
	private final TextInputLayout prevDiagnosesView;
	private final TextInputLayout medicationsTakenView;
	private final InputWatcher inputWatcher = new InputWatcher();
	/**
	 * Per-field configuration shared by validation, visibility and profile extraction; every
	 * public setter that changes rules or visibility writes here.
	 */
	private final PatientFormModel constraints = new PatientFormModel();

	/**
	 * Kept so that refreshFields re-applies a label set through setNameLabelStringId instead of
	 * falling back to R.string.ecgName.
	 */
	private int nameLabelId = R.string.ecgName;

	/**
	 * Target of getProfile; loaded lazily from PatientInfo.load when setProfile was never called.
	 */
	PatientInfo profile;

	public ProfileFormView(Context context) {
		this(context, null);
	}

	public ProfileFormView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileFormView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setContent(R.layout.v_profile_form);
		nameView = findViewById(R.id.nameView);
		ownerSurnameView = findViewById(R.id.ownerSurnameView);
		ageContainer = findViewById(R.id.ageViewContainer);
		ageView = findViewById(R.id.ageView);
		ageUnitsSpinner = findViewById(R.id.ageUnitsSpinner);
		weightContainer = findViewById(R.id.weightViewContainer);
		weightView = findViewById(R.id.weightView);
		weightUnitsSpinner = findViewById(R.id.weightUnitsSpinner);
		heightView = findViewById(R.id.heightView);
		birthDateView = findViewById(R.id.birthDateInput);

		sexSwitch = findViewById(R.id.sexSwitch);
		borneDiseasesView = findViewById(R.id.borneDiseasesView);
		emailView = findViewById(R.id.emailView);
		commentView = findViewById(R.id.commentView);
		stanceSpinner = findViewById(R.id.stance);
		stanceContainer = findViewById(R.id.stanceContainer);
		myDoctorIdView = findViewById(R.id.myDoctorIdView);
		pacemakerView = findViewById(R.id.pacemakerInput);
		bioTypeInput = findViewById(R.id.bioTypeInput);
		breedView = findViewById(R.id.breedView);
		prevDiagnosesView = findViewById(R.id.prevDiagnosesView);
		medicationsTakenView = findViewById(R.id.medicationsTakenView);

		spacers[0] = findViewById(R.id.spacer1);
		spacers[1] = findViewById(R.id.spacer2);
		spacers[2] = findViewById(R.id.spacer3);
		spacers[3] = findViewById(R.id.spacer4);
		spacers[4] = findViewById(R.id.spacer5);

		// Converts 16dp to pixels; with a density of 2.0 this gives a margin of 32 px.
		float dp = getResources().getDisplayMetrics().density;
		int margin = (int) (16 * dp);

		borneDiseasesView.setUnfoldedTextPadding(0, margin, 0, 0);
		borneDiseasesView.setFoldedTextPadding(0, margin, 0, margin);

		// Only the age, weight, height, email and comment inputs are watched; changes to other
		// inputs are not reported through getInputWatcher.
		inputWatcher.watch(ageView).watch(weightView).watch(heightView).
				watch(emailView).watch(commentView);
		// Touching the sex switch or the posture spinner hides the soft keyboard; see onTouch.
		sexSwitch.setOnTouchListener(this);
		stanceSpinner.setOnTouchListener(this);
		// In the layout editor the form is shown in Design mode so every field the model enables
		// for that mode is visible.
		if (isInEditMode()) {
			setMode(ExportAction.Design);
		}
		// Lets the form itself hold focus in touch mode.
		setFocusableInTouchMode(true);
		// Unit spinners start hidden, matching the hidden branch of setAgeWeightUnitsVisible,
		// though that method also sets padding and hints, which this does not.
		ageUnitsSpinner.setVisibility(View.GONE);
		weightUnitsSpinner.setVisibility(View.GONE);
	}

	public void setFieldRequired(ProfileField f, boolean required) {
		constraints.setRequired(f, required);
	}

	public void setComment(CharSequence text) {
		commentView.getEditText().setText(text);
	}

	/**
	 * Switches weight between decimal and whole-number entry. The model type chosen here decides
	 * whether validateRange parses with parseDouble or parseInt, so "70.5" passes only in Double
	 * mode.
	 */
	public void setDoubleWeight(boolean doubleWeight) {
		if (doubleWeight) {
			constraints.setFieldType(ProfileField.Weight, ValueType.Double);
			weightView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			constraints.setFieldType(ProfileField.Weight, ValueType.Int);
			weightView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	/**
	 * Hidden spinners still hold a selection: getAgeUnits and getWeightUnits read it either way.
	 */
	public void setAgeWeightUnitsVisible(boolean visible) {
		float dp = getResources().getDisplayMetrics().density;
		int defPadding = (int) (16 * dp);
		if (visible) {
			ageUnitsSpinner.setVisibility(View.VISIBLE);
			weightUnitsSpinner.setVisibility(View.VISIBLE);
			// setPaddingRelative needs API 17; older devices fall back to plain left padding.
			if (Build.VERSION.SDK_INT >= 17) {
				// With the spinners shown, only start padding is set so each unit spinner can sit
				// at the container's end edge.
				ageContainer.setPaddingRelative(defPadding, 0, 0, 0);
				weightContainer.setPaddingRelative(defPadding, 0, 0, 0);
			} else {
				ageContainer.setPadding(defPadding, 0, 0, 0);
				weightContainer.setPadding(defPadding, 0, 0, 0);
			}
			// Hints go on both the EditText and its TextInputLayout so the floating label and the
			// empty-field hint agree.
			ageView.getEditText().setHint(R.string.age);
			ageView.setHint(getResources().getText(R.string.age));
			weightView.getEditText().setHint(R.string.weight);
			weightView.setHint(getResources().getText(R.string.weight));
		} else {
			ageUnitsSpinner.setVisibility(View.GONE);
			weightUnitsSpinner.setVisibility(View.GONE);
			// With the spinners hidden, the containers get padding on both sides.
			ageContainer.setPadding(defPadding, 0, defPadding, 0);
			weightContainer.setPadding(defPadding, 0, defPadding, 0);
			// The hints switch to the ecgAgeYears and ecgWeightKg strings.
			ageView.getEditText().setHint(R.string.ecgAgeYears);
			ageView.setHint(getResources().getText(R.string.ecgAgeYears));
			weightView.getEditText().setHint(R.string.ecgWeightKg);
			weightView.setHint(getResources().getText(R.string.ecgWeightKg));
		}
	}

	/**
	 * Adds a range rule for one field and one unit index. validateRange later looks it up by the
	 * spinner's ordinal; for example, a rule registered with units 1 applies only while the second
	 * unit is selected.
	 */
	public void setConstraint(ProfileField field, int units, double min, double max, int messageString) {
		constraints.addValidatedField(field, units, min, max, messageString);
	}

	/**
	 * Valid only when no field fails. With enableErrors true this also writes error messages into
	 * the failing inputs.
	 */
	public boolean isValid(boolean enableErrors) {
		return getFailedFields(enableErrors).size() == 0;
	}

	/**
	 * Checks every ProfileField in enum order, so the returned list follows that order rather than
	 * screen position.
	 */
	public List<ProfileField> getFailedFields(boolean enableErrors) {
		List<ProfileField> failed = new ArrayList<ProfileField>();
		for (ProfileField f : ProfileField.values()) {
			boolean valid = validateField(f, enableErrors);
			if (!valid) {
				failed.add(f);
			}
		}
		return failed;
	}

	private boolean validateField(ProfileField f, boolean enableErrors) {
		// Fields the model hides never fail, whatever their inputs hold.
		if (!constraints.isVisible(f)) {
			return true;
		}

		switch (constraints.getFieldType(f)) {
			case Email:
				return validateEmail(f, enableErrors);
			case Int:
			case Double:
				int units;
				// Only age and weight have unit spinners; every other numeric field looks up its
				// rule under units 0.
				if (f == ProfileField.Age) {
					units = getAgeUnits().ordinal();
				} else if (f == ProfileField.Weight) {
					units = getWeightUnits().ordinal();
				} else {
					units = 0;
				}
				return validateRange(f, units, enableErrors);
			case Other:
				// Other-typed fields: doctor id validation is delegated to its own view.
				if (f == ProfileField.MyDoctorId) {
					return myDoctorIdView.validate(enableErrors);
				}
				if (f == ProfileField.BirthDate) {
					// A birth date counts only when required and parseBirthDate yields a date; the
					// error text comes from the rule registered under units 0, and none is shown
					// if no rule exists.
					boolean required = constraints.isRequired(f);
					if (required) {
						LocalDate date = birthDateView.parseBirthDate();
						if (date == null && enableErrors) {
							ValidationRule rule = constraints.findRule(f, 0);
							if (rule != null) {
								birthDateView.setErrorMessage(rule.messageRes);
							}
						}
						return date != null;
					}
				}
			// A non-required birth date or any other Other-typed field falls through to here and
			// is reported valid.
			default:
				return true;
		}
	}

	private boolean validateEmail(ProfileField f, boolean enableErrors) {
		// Email is checked only when a rule exists under units 0; without a rule any text is
		// accepted.
		ValidationRule rule = constraints.findRule(f, 0);
		if (!isFieldActive(f) || rule == null) {
			return true;
		}
		TextInputLayout input = layoutFor(f);

		String value = input.getEditText().getText().toString();
		// An empty optional email is valid; an empty required one fails the pattern match below
		// and gets the error.
		if (!constraints.isRequired(f) && value.length() == 0) {
			return true;
		}

		// Uses the platform email pattern over the whole string, so surrounding spaces make it
		// fail.
		if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
			return true;
		} else {
			if (enableErrors) {
				input.setError(input.getContext().getString(rule.messageRes));
			}
			return false;
		}
	}

	private boolean validateRange(ProfileField f, int units, boolean enableErrors) {
		if (!isFieldActive(f)) {
			return true;
		}
		// No rule for the current unit means any value is accepted.
		ValidationRule rule = constraints.findRule(f, units);
		if (rule == null) {
			return true;
		}
		// Only age, weight, height and email resolve to a layout here.
		TextInputLayout input = layoutFor(f);
		boolean doubleWeight = constraints.getFieldType(f) == ValueType.Double;
		String value = input.getEditText().getText().toString();
		// An empty optional field is valid; an empty required field reaches parseInt or
		// parseDouble, which throws, so it fails like malformed text.
		if (value.length() == 0 && !constraints.isRequired(f)) {
			return true;
		}

		try {
			double v;
			if (doubleWeight) {
				v = Double.parseDouble(value);
			} else {
				v = Integer.parseInt(value);
			}
			// Bounds are inclusive: with min 1 and max 30, "1" and "30" pass, "0" fails.
			if (v >= rule.min && v <= rule.max) {
				return true;
			}
		} catch (NumberFormatException e) {
		}
		// Text that is out of range and text that does not parse end here and get the same
		// message.
		if (enableErrors) {
			input.setError(getContext().getString(rule.messageRes));
		}
		return false;
	}

	/**
	 * Returns null for every field without a plain text layout.
	 */
	private TextInputLayout layoutFor(ProfileField f) {
		TextInputLayout result;
		switch (f) {
			case Age:
				result = ageView;
				break;
			case Weight:
				result = weightView;
				break;
			case Height:
				result = heightView;
				break;
			case Email:
				result = emailView;
				break;
			default:
				result = null;
				break;
		}
		return result;
	}

	private boolean isFieldActive(ProfileField f) {
		return constraints.isVisible(f);
	}

	/**
	 * Hides the keyboard when a touch ends. It returns false so the switch or spinner still
	 * handles the event itself.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				ViewHelper.hideKeyboard(view);
				break;
			default:
				break;
		}
		return false;
	}

	public InputWatcher getInputWatcher() {
		return inputWatcher;
	}

	/**
	 * Writes only fields the model shows, so hidden fields keep whatever the profile already held.
	 * When Age is visible, the birth date input is not read at all.
	 */
	public PatientInfo getProfile() {
		if (profile == null) {
			profile = PatientInfo.load(getContext());
		}
		if (constraints.isVisible(ProfileField.Age)) {
			String ageString = ageView.getEditText().getText().toString();
			// Empty age becomes -1, the value setProfile treats as unset through its age >= 0
			// check.
			profile.age = ageString.length() == 0 ? -1 : Integer.parseInt(ageString);
			profile.ageUnit = getAgeUnits();
		} else if (constraints.isVisible(ProfileField.BirthDate)) {
			LocalDate birthDate = birthDateView.parseBirthDate();
			if (birthDate != null) {
				profile.birthYear = birthDate.getYear();
				profile.birthDate = DateFormats.formatDate(birthDate);
				// Age is derived from the parsed date; an unparsable date clears birth year and
				// date and sets age to -1.
				profile.age = DateFormats.getAgeYears(birthDate);
			} else {
				profile.birthYear = 0;
				profile.birthDate = null;
				profile.age = -1;
			}
		}
		if (constraints.isVisible(ProfileField.Email)) {
			String email = emailView.getEditText().getText().toString();
			profile.email = (email.length() == 0 ? null : email);
		}
		if (isFieldActive(ProfileField.Stance)) {
			// The spinner position indexes Posture.values(), so the spinner entries must follow
			// the enum's declaration order.
			profile.posture = Posture.values()[stanceSpinner.getSelectedItemPosition()];
		}
		if (isFieldActive(ProfileField.MyDoctorId)) {
			profile.doctorId = myDoctorIdView.getMyDoctorId();
		}
		if (isFieldActive(ProfileField.Pacemaker)) {
			profile.pacemaker = pacemakerView.getPacemakerType();
		}

		if (isFieldActive(ProfileField.Weight)) {
			String weightString = weightView.getEditText().getText().toString();
			// Empty weight becomes 0, which setProfile skips because it fills weight only when it
			// is above 0.
			profile.weight = weightString.length() == 0 ? 0 : Double.parseDouble(weightString);
			profile.weightUnit = getWeightUnits();
		}
		if (isFieldActive(ProfileField.Breed)) {
			String breed = breedView.getEditText().getText().toString();
			profile.breed = breed.length() == 0 ? null : breed;
		}
		if (isFieldActive(ProfileField.PrevDiagnoses)) {
			String prevDiag = prevDiagnosesView.getEditText().getText().toString();
			profile.prevDiagnoses = prevDiag.length() == 0 ? null : prevDiag;
		}
		if (isFieldActive(ProfileField.MedicationsTaken)) {
			String medStr = medicationsTakenView.getEditText().getText().toString();
			profile.medicationsTaken = medStr.length() == 0 ? null : medStr;
		}
		if (isFieldActive(ProfileField.Height)) {
			String heightString = heightView.getEditText().getText().toString();
			// Height is parsed as an int; empty text becomes 0, which setProfile also skips.
			profile.height = heightString.length() == 0 ? 0 : Integer.parseInt(heightString);
		}
		if (isFieldActive(ProfileField.Comment)) {
			String comment = commentView.getEditText().getText().toString();
			profile.note = (comment.length() == 0 ? null : comment);
		}
		if (isFieldActive(ProfileField.Sex)) {
			// Checked means Male, unchecked Female; setProfile uses the same mapping.
			profile.gender = (sexSwitch.isChecked() ? Profile.Gender.Male : Profile.Gender.Female);
		}

		if (isFieldActive(ProfileField.BorneDiseases)) {
			profile.diseases = borneDiseasesView.getSelectedDiseases();
		}
		if (isFieldActive(ProfileField.Name)) {
			profile.name = nameView.getEditText().getText().toString();
		}
		if (isFieldActive(ProfileField.OwnersSurname)) {
			profile.ownerSurname = ownerSurnameView.getEditText().getText().toString();
		}
		// Bio type values are copied only when the global config enables them, regardless of the
		// BioType field's visibility.
		if (PetNetConfig.instance.isBioTypeEnabled()) {
			profile.btp = bioTypeInput.getBioTypePos();
			profile.bioType = bioTypeInput.getBioType();
			profile.btc = bioTypeInput.getBioTypeCode();
		}
		return profile;
	}

	/**
	 * Reads only keys that are present, which matches saveState writing some keys only for visible
	 * fields or when bio type is enabled.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("srv.age")) {
			String age = savedInstanceState.getString("srv.age");
			try {
				// Age text is restored only when it parses to a positive number; for example, "0",
				// "" or "abc" leave the field as it is.
				if (Integer.parseInt(age) > 0) {
					ageView.getEditText().setText(savedInstanceState.getString("srv.age"));
				}
			} catch (Exception ignore) {
			}
		}
		if (savedInstanceState.containsKey("srv.weight")) {
			weightView.getEditText().setText(savedInstanceState.getString("srv.weight"));
		}
		if (savedInstanceState.containsKey("srv.height")) {
			heightView.getEditText().setText(savedInstanceState.getString("srv.height"));
		}
		if (savedInstanceState.containsKey("srv.comment")) {
			commentView.getEditText().setText(savedInstanceState.getString("srv.comment"));
		}
		if (savedInstanceState.containsKey("srv.email")) {
			emailView.getEditText().setText(savedInstanceState.getString("srv.email"));
		}
		if (savedInstanceState.containsKey("srv.sex")) {
			sexSwitch.setChecked(savedInstanceState.getBoolean("srv.sex"));
		}
		if (savedInstanceState.containsKey("srv.diseases")) {
			borneDiseasesView.setSelectedDiseases((EnumSet<Disease>) savedInstanceState.getSerializable("srv.diseases"));
		}
		if (savedInstanceState.containsKey("srv.stance")) {
			stanceSpinner.setSelection(savedInstanceState.getInt("srv.stance"), false);
		}
		if (savedInstanceState.containsKey("srv.name")) {
			nameView.getEditText().setText(savedInstanceState.getString("srv.name"));
		}
		if (savedInstanceState.containsKey("srv.date")) {
			birthDateView.setBirthDate((LocalDate) savedInstanceState.getSerializable("srv.date"));
		}
		// The position and the free text are restored together, pairing the "srv.bt" and "srv.btt"
		// keys written in saveState.
		if (savedInstanceState.containsKey("srv.bt")) {
			bioTypeInput.setBioType(savedInstanceState.getInt("srv.bt"),
					savedInstanceState.getString("srv.btt"));
		}
		if (savedInstanceState.containsKey("srv.owner")) {
			ownerSurnameView.getEditText().setText(savedInstanceState.getString("srv.owner"));
		}
	}

	/**
	 * Spinner positions map straight to enum ordinals; with nothing selected the spinner reports
	 * -1, which is not a valid index.
	 */
	public AgeUnit getAgeUnits() {
		int selectedPosition = ageUnitsSpinner.getSelectedItemPosition();
		return AgeUnit.values()[selectedPosition];
	}

	public WeightUnit getWeightUnits() {
		int selectedPosition = weightUnitsSpinner.getSelectedItemPosition();
		return WeightUnit.values()[selectedPosition];
	}

	public void clearAge() {
		ageView.getEditText().setText("");
	}

	/**
	 * Re-applies the mode-dependent labels and filters, then shows or hides every field from the
	 * model; setMode calls this after changing the mode.
	 */
	public void refreshFields() {
		applyLabel(nameView, nameLabelId, constraints.getMode().isEdf());
		applyLabel(breedView, R.string.breed, constraints.getMode().isEdf());
		applyLabel(bioTypeInput.getBioTypeEditText(), R.string.ecgBioTypeLabel, constraints.getMode().isEdf());

		updateVisibility();
	}

	/**
	 * When latin is true, adds a suffix to the hint, installs a printable-ASCII filter and strips
	 * existing text to match. Otherwise it restores the plain hint and replaces every input filter
	 * with an empty array.
	 */
	private void applyLabel(TextInputLayout view, int labelResId, boolean latin) {
		final Resources res = getResources();
		if (latin) {
			view.setHint(res.getString(labelResId) + " " + res.getString(R.string.latinOnlyLabel));
			// rejects input containing anything outside printable ASCII
			InputFilter latinFilter = new InputFilter() {
				// Returning "" drops the whole inserted chunk if any character falls outside '
				// '..'~'; returning null keeps it unchanged. So pasting "Rex é" inserts nothing,
				// not "Rex ".
				public CharSequence filter(CharSequence source,
				                           int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (source.charAt(i) < ' ' || source.charAt(i) > '~')
							return "";
					}
					return null;
				}
			};
			view.getEditText().setFilters(new InputFilter[]{latinFilter});
			if (view.getEditText().getText().length() > 0) {
				StringBuilder sb = new StringBuilder(view.getEditText().getText());
				for (int i = 0; i < sb.length(); i++) {
					char c = sb.charAt(i);
					if (c < ' ' || c > '~') {
						sb.replace(i, i + 1, "");
						// Steps back after a removal so the character that moved into position i
						// is checked too; for example, "Bé1" becomes "B1".
						i--;

					}
				}
				view.getEditText().setText(sb.toString());
			}
		} else {
			view.setHint(res.getString(labelResId));
			view.getEditText().setFilters(new InputFilter[0]);
		}
	}

	/**
	 * Every ProfileField must have a case in getFieldView, or this throws.
	 */
	private void updateVisibility() {
		ProfileField[] allFields = ProfileField.values();
		for (int i = 0; i < allFields.length; i++) {
			ProfileField f = allFields[i];
			View view = getFieldView(f);
			view.setVisibility(constraints.isVisible(f) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Changes the model and the view at once, without a full refreshFields.
	 */
	public void setForceFieldVisibility(ProfileField field, boolean visible) {
		if (visible) {
			constraints.addField(field);
		} else {
			constraints.hideField(field);
		}
		getFieldView(field).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public View getFieldView(ProfileField field) {
		switch (field) {
			case Age:
				return ageContainer;
			case Weight:
				return weightContainer;
			case Height:
				return heightView;
			case BirthDate:
				return birthDateView;

			case Sex:
				return sexSwitch;
			case BorneDiseases:
				return borneDiseasesView;
			case Email:
				return emailView;
			case Comment:
				return commentView;
			case Name:
				return nameView;
			case OwnersSurname:
				return ownerSurnameView;
			case MyDoctorId:
				return myDoctorIdView;
			case Stance:
				return stanceContainer;

			case BioType:
				return bioTypeInput;
			case Pacemaker:
				return pacemakerView;
			case Breed:
				return breedView;
			case PrevDiagnoses:
				return prevDiagnosesView;
			case MedicationsTaken:
				return medicationsTakenView;

			case Spacer1:
			case Spacer2:
			case Spacer3:
			case Spacer4:
			case Spacer5:
				// Relies on Spacer1 through Spacer5 being declared consecutively; for example,
				// Spacer3 maps to spacers[2].
				return spacers[field.ordinal() - ProfileField.Spacer1.ordinal()];
		}
		throw new RuntimeException("not implemented for field " + field.name());
	}

	public void setFieldLabel(ProfileField field, int labelId) {
		View view = getFieldView(field);
		// The TextInputLayout test comes first because a TextInputLayout is also a ViewGroup.
		// Containers such as the age row get only their first inner EditText's hint, not the
		// floating label.
		if (view instanceof TextInputLayout) {
			TextInputLayout input = (TextInputLayout) view;
			input.getEditText().setHint(labelId);
			input.setHint(getContext().getString(labelId));
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof TextInputLayout) {
					((TextInputLayout) v).getEditText().setHint(labelId);
					break;
				}
			}
		}
	}

	/**
	 * Keeps a reference to the given object, so getProfile later edits this instance in place.
	 */
	public void setProfile(PatientInfo profile) {
		this.profile = profile;
		// Only stored values treated as set are written into the inputs; unset age, weight and
		// height leave whatever text the inputs already hold.
		if (profile.age >= 0) {
			// Formats with the default locale, so digits follow the device's number format.
			ageView.getEditText().setText(String.format(Locale.getDefault(), "%d", profile.age));
		}
		if (profile.weight > 0.0) {
			// Weight text comes from DecimalFormatter.formatDecimal with 3 as the second argument.
			weightView.getEditText().setText(DecimalFormatter.formatDecimal(profile.weight, 3));
		}
		if (profile.height > 0) {
			heightView.getEditText().setText(Integer.toString(profile.height));
		}
		sexSwitch.setChecked(profile.gender == Profile.Gender.Male);
		// Email is written even when null, unlike name, breed and the other text fields below.
		emailView.getEditText().setText(profile.email);

		myDoctorIdView.setMyDoctorId(profile.doctorId);

		EnumSet<Disease> borneDiseases = profile.diseases;
		if (borneDiseases != null) {
			borneDiseasesView.setSelectedDiseases(borneDiseases);
		}
		if (PetNetConfig.instance.isBioTypeEnabled()) {
			bioTypeInput.setProfile(profile);
		}

		if (profile.ageUnit != null) {
			// Unit and posture enums are restored by ordinal, the inverse of getAgeUnits,
			// getWeightUnits and getProfile.
			ageUnitsSpinner.setSelection(profile.ageUnit.ordinal());
		}
		if (profile.weightUnit != null) {
			weightUnitsSpinner.setSelection(profile.weightUnit.ordinal());
		}
		if (profile.name != null) {
			nameView.getEditText().setText(profile.name);
		}
		if (profile.breed != null) {
			breedView.getEditText().setText(profile.breed);
		}
		if (profile.birthDate != null) {
			birthDateView.setBirthDate(profile.birthDate);
		}
		if (profile.ownerSurname != null) {
			ownerSurnameView.getEditText().setText(profile.ownerSurname);
		}
		if (profile.prevDiagnoses != null) {
			prevDiagnosesView.getEditText().setText(profile.prevDiagnoses);
		}
		if (profile.medicationsTaken != null) {
			medicationsTakenView.getEditText().setText(profile.medicationsTaken);
		}
		if (profile.posture != null) {
			stanceSpinner.setSelection(profile.posture.ordinal());
		}
		if (profile.pacemaker != null) {
			pacemakerView.setPacemakerType(profile.pacemaker);
		}
	}

	public void saveState(Bundle outState) {
		// Age, weight, height, comment, sex and posture are saved every time; the optional fields
		// below only when visible.
		outState.putString("srv.age", ageView.getEditText().getText().toString());
		outState.putString("srv.weight", weightView.getEditText().getText().toString());
		outState.putString("srv.height", heightView.getEditText().getText().toString());
		outState.putString("srv.comment", commentView.getEditText().getText().toString());
		outState.putBoolean("srv.sex", sexSwitch.isChecked());
		outState.putInt("srv.stance", stanceSpinner.getSelectedItemPosition());
		if (PetNetConfig.instance.isBioTypeEnabled()) {
			outState.putInt("srv.bt", bioTypeInput.getBioTypePos());
			outState.putString("srv.btt", bioTypeInput.getBioTypeInputText());
		}
		if (isFieldActive(ProfileField.Email)) {
			outState.putString("srv.email", emailView.getEditText().getText().toString());
		}
		if (isFieldActive(ProfileField.BorneDiseases)) {
			outState.putSerializable("srv.diseases", borneDiseasesView.getSelectedDiseases());
		}
		if (isFieldActive(ProfileField.Name)) {
			outState.putString("srv.name", nameView.getEditText().getText().toString());
		}
		if (isFieldActive(ProfileField.BirthDate)) {
			// Saves the parsed LocalDate rather than the raw text, so restoreState passes it back
			// to setBirthDate.
			outState.putSerializable("srv.date", birthDateView.parseBirthDate());
		}
		if (isFieldActive(ProfileField.OwnersSurname)) {
			outState.putString("srv.owner", ownerSurnameView.getEditText().getText().toString());
		}
	}

	public void setMode(ExportAction mode) {
		constraints.setMode(mode);
		refreshFields();
	}

	/**
	 * Sets the label now and remembers it so later refreshFields calls keep it.
	 */
	public void setNameLabelStringId(int stringId) {
		this.nameLabelId = stringId;
		setFieldLabel(ProfileField.Name, stringId);
	}

	/**
	 * Runs validation with errors shown and returns the failed field view with the smallest Y, or
	 * null when every field passes. getY is measured from each view's own parent.
	 */
	public View getTopmostFailedView() {
		List<ProfileField> failedFields = getFailedFields(true);
		if (failedFields.size() > 0) {
			View result = getFieldView(failedFields.get(0));
			for (ProfileField f : failedFields) {
				View other = getFieldView(f);
				if (other.getY() < result.getY()) {
					result = other;
				}
			}
			return result;
		}
		return null;
	}

	public void applySwitchTint(int checkedColor, int otherColor, int focusedColor) {
		Resources res = getResources();
		// The tinter is built from a fixed source color and checkedColor; each createNinePatch
		// call below is given its own target color.
		HsvTinter tinter = new HsvTinter(0xFF689F38, checkedColor);
		StateListDrawable thumb = new StateListDrawable();

		// A StateListDrawable uses the first state set that matches, so pressed and disabled take
		// priority over checked.
		thumb.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ecgdongle_switch_thumb_pressed_holo_light));
		thumb.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ecgdongle_switch_thumb_disabled_holo_light));
		NinePatchDrawable checkedDrawable = tinter.createNinePatch(getContext(),
				R.drawable.ecgdongle_switch_thumb_activated_holo_light, checkedColor);
		thumb.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
		NinePatchDrawable otherDrawable =
				tinter.createNinePatch(getContext(), R.drawable.ecgdongle_switch_thumb_activated_holo_light, otherColor);
		// The empty state set matches any state, so it must be added last or it would hide the
		// entries after it.
		thumb.addState(new int[]{}, otherDrawable);
		sexSwitch.setThumbDrawable(thumb);

		StateListDrawable track = new StateListDrawable();
		NinePatchDrawable focusedDrawable =
				tinter.createNinePatch(getContext(), R.drawable.ecgdongle_switch_bg_focused_holo_light, focusedColor);
		// The track is tinted only while focused; otherwise it uses the stock background.
		track.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
		track.addState(new int[]{}, res.getDrawable(R.drawable.ecgdongle_switch_bg_holo_light));
		sexSwitch.setTrackDrawable(track);
	}
}
