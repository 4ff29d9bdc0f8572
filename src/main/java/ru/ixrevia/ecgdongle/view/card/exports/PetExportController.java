/*
 * Pet variant of the export controller: after each format change it relabels the name field, hides
 * height, shows breed and age/weight units, and makes weight optional but at least 1.0 in both
 * kilograms and grams, as a decimal value.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.view.ViewGroup;

import ru.ixrevia.ecgdongle.model.WeightUnit;
import ru.ixrevia.ecgdongle.view.model.ProfileField;
import ru.ixrevia.petnet.R;

public class PetExportController extends ExportController {
    public PetExportController(final ViewGroup parent, final ExportCallback exportCallback) {
        super(parent, exportCallback);
    }

    @Override
    protected void setFormat(final ExportFormat format) {
        super.setFormat(format);
        profileForm.setNameLabelStringId(R.string.ecgPetName);
        profileForm.setForceFieldVisibility(ProfileField.Height, false);
        profileForm.setForceFieldVisibility(ProfileField.Breed, true);
        profileForm.setAgeWeightUnitsVisible(true);
        profileForm.setConstraint(ProfileField.Weight, WeightUnit.Kg.ordinal(),
                1.0, Integer.MAX_VALUE, R.string.shouldEnterWeightPetNet);
        profileForm.setConstraint(ProfileField.Weight, WeightUnit.G.ordinal(),
                1.0, Integer.MAX_VALUE, R.string.shouldEnterWeightPetNet);
        profileForm.setFieldRequired(ProfileField.Weight, false);
        // After the constraints: adding a rule resets the field to its default (integer) type.
        profileForm.setDoubleWeight(true);
        // Runs last so the form is rebuilt with all the changes above applied.
        profileForm.refreshFields();
    }
}
