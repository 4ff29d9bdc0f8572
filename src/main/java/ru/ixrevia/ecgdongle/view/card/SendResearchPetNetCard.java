/*
 * Adapts the inherited send card to animal patients by changing the shared form after the base
 * constructor has inflated it. It sets which fields show, the labels, a required birth date,
 * weight limits per unit, switch colors and the send button text. The age check is switched off,
 * so the base class never shows its age dialog or clears the age for these profiles.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.Context;
import android.util.AttributeSet;

import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.WeightUnit;
import ru.ixrevia.ecgdongle.view.model.ProfileField;
import ru.ixrevia.petnet.R;

public class SendResearchPetNetCard extends SendResearchToCardioCloudCard {

    public SendResearchPetNetCard(Context context) {
        this(context, null);
    }

    public SendResearchPetNetCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendResearchPetNetCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        form.setForceFieldVisibility(ProfileField.Pacemaker, false);
        form.setForceFieldVisibility(ProfileField.BorneDiseases, false);
        form.setForceFieldVisibility(ProfileField.MyDoctorId, true);
        form.setForceFieldVisibility(ProfileField.Stance, false);
        form.setForceFieldVisibility(ProfileField.Name, true);
        form.setNameLabelStringId(R.string.ecgPetName);
        form.setAgeWeightUnitsVisible(true);
        form.setForceFieldVisibility(ProfileField.Age, false);
        form.setForceFieldVisibility(ProfileField.BirthDate, true);
        form.setForceFieldVisibility(ProfileField.Breed, true);
        form.setForceFieldVisibility(ProfileField.PrevDiagnoses, true);
        form.setForceFieldVisibility(ProfileField.MedicationsTaken, true);
        form.setForceFieldVisibility(ProfileField.Height, false);
        form.setFieldRequired(ProfileField.BirthDate, true);
        form.setConstraint(ProfileField.BirthDate, 0, 0, 0,
                R.string.shouldEnterBirthDatePetNet);
        sendButton.setText(R.string.sendToVet);
        form.setForceFieldVisibility(ProfileField.OwnersSurname, true);
        form.setFieldLabel(ProfileField.OwnersSurname, R.string.owners_surname);
        form.setFieldLabel(ProfileField.Weight, R.string.weight);


        int colorAccent = getResources().getColor(R.color.mainColor);
        int colorFemale = getResources().getColor(R.color.female_check_color);
        form.applySwitchTint(colorAccent, colorFemale, colorAccent);
        // Weight rules are keyed by unit ordinal, so kilograms and grams each accept values from 1
        // up to Integer.MAX_VALUE and share one error message.
        form.setConstraint(ProfileField.Weight, WeightUnit.Kg.ordinal(), 1, Integer.MAX_VALUE, R.string.shouldEnterWeightPetNet);
        form.setConstraint(ProfileField.Weight, WeightUnit.G.ordinal(), 1, Integer.MAX_VALUE, R.string.shouldEnterWeightPetNet);
        // After the constraints: adding a rule resets the field to its default (integer) type.
        form.setDoubleWeight(true);
    }

    /**
     * Returning false makes verifyAge pass at once and stops loadProfile and setProfile from
     * clearing the age field.
     */
    @Override
    protected boolean requiresAgeCheck(PatientInfo patientInfo) {
        return false;
    }
}
