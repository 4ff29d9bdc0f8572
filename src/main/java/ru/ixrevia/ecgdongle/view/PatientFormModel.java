/*
 * Decides which patient profile fields a form shows, which are required, each field's value type
 * and which range rules apply, depending on the export action. setMode rebuilds all of this from
 * scratch: it clears the state, adds age, height and weight rules, then applies the field set for
 * the mode. Per field, the state is a visibility flag, a required flag, a resolved value type, and
 * either nothing, one ValidationRule or a list of rules told apart by their unit index.
 */
package ru.ixrevia.ecgdongle.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.AgeUnit;
import ru.ixrevia.ecgdongle.model.WeightUnit;
import ru.ixrevia.ecgdongle.view.model.ExportAction;
import ru.ixrevia.ecgdongle.view.model.ProfileField;
import ru.ixrevia.ecgdongle.view.model.ValueType;
import ru.ixrevia.petnet.R;

public class PatientFormModel {

    private ExportAction mode;
    /**
     * Each slot is null, a ValidationRule, or a List of ValidationRule with distinct index values.
     */
    private final Object[] fieldValues = new Object[ProfileField.values().length];
    private final EnumSet<ProfileField> visibleFields = EnumSet.noneOf(ProfileField.class);
    private final EnumSet<ProfileField> requiredFields = EnumSet.noneOf(ProfileField.class);
    /**
     * A null slot means the type was never set, and getFieldType then falls back to
     * resolveFieldType.
     */
    private final ValueType[] fieldTypes = new ValueType[ProfileField.values().length];

    public PatientFormModel(){
        // setMode has to run here too, because it is where the base rules and visible fields are
        // added.
        mode = ExportAction.Design;
        setMode(mode);
    }

    private ValueType resolveFieldType(ProfileField field){
        // Any field not listed here throws at runtime when added or looked up without a stored
        // type.
        switch (field){
            case Age:
            case Weight:
            case Height:
                return ValueType.Int;
            case Sex: return ValueType.Bool;
            case BirthDate:
            case MyDoctorId:
            case BorneDiseases:
            case Stance:
            case BioType:
            case PrevDiagnoses:
                return ValueType.Other;
            case Email: return ValueType.Email;
            case Name:
            case Comment:
            case Pacemaker:
            case Breed:
            case MedicationsTaken:
            case OwnersSurname:
                return ValueType.String;
            case Spacer1:
            case Spacer2:
            case Spacer3:
            case Spacer4:
            case Spacer5: return ValueType.Spacer;
            default: throw new RuntimeException("Not implemented for " + field.name());
        }
    }

    private void addDesignFields() {
        // Calls reset, which clears the age, height and weight rules that setMode just added. As a
        // result, Design mode shows only Name and Sex, has no required fields and finds no rules.
        reset();
        addField(ProfileField.Name);
        addField(ProfileField.Sex);
    }

    private void addExportEdfFields() {
        // Age is hidden although setMode added its rule, so findRule still returns that rule while
        // isVisible is false.
        hideField(ProfileField.Age);
        addField(ProfileField.Name);
        addField(ProfileField.BirthDate);
        addField(ProfileField.Sex);
        addField(ProfileField.Spacer4);
        if(PetNetConfig.instance.isBioTypeEnabled()) {
            addField(ProfileField.BioType);
        }
    }

    private void addExportPdfFields(){
        hideField(ProfileField.Age);
        addField(ProfileField.Name);
        addField(ProfileField.BirthDate);
        addField(ProfileField.Sex);
        addField(ProfileField.Comment);
        addField(ProfileField.Spacer4);
        if(PetNetConfig.instance.isBioTypeEnabled()) {
            addField(ProfileField.BioType);
        }
        // Height and weight keep the rules from setMode and are not visible here; only their
        // required flags are set.
        setRequired(ProfileField.Height, true);
        setRequired(ProfileField.Weight, true);
    }

    private void addSendToDoctorFields() {
        addField(ProfileField.Sex);
        addField(ProfileField.BorneDiseases);
        // Registers a rule at index 0 with zero bounds, so findRule with index 0 returns the email
        // error message.
        addValidatedField(ProfileField.Email, 0, 0, 0, R.string.shouldEnterEmail);
        addField(ProfileField.Comment);
        addField(ProfileField.Stance);
        addField(ProfileField.MyDoctorId);
        addField(ProfileField.Pacemaker);
        addField(ProfileField.Spacer1);
        addField(ProfileField.Spacer2);
        addField(ProfileField.Spacer3);
        addField(ProfileField.Spacer4);
        addField(ProfileField.Spacer5);
        if(PetNetConfig.instance.isBioTypeEnabled()) {
            addField(ProfileField.BioType);
        }
        setRequired(ProfileField.Age, true);
        setRequired(ProfileField.Email, true);
        setRequired(ProfileField.Height, true);
        setRequired(ProfileField.Weight, true);
    }

    /**
     * Marks the field visible and merges the rule in by index. For Weight, a Kg rule followed by a
     * rule with another unit index turns the slot into a two-item list. A second rule with the
     * same index replaces the first.
     */
    public void addRule(ValidationRule rule){
        visibleFields.add(rule.field);
        int i = rule.field.ordinal();
        Object current = fieldValues[i];
        fieldTypes[i] = resolveFieldType(rule.field);
        if(current == null){
            fieldValues[i] = rule;
        } else if(current instanceof ValidationRule){
            // if current index and new index are same - replace
            // otherwise convert to list and add both
            ValidationRule currentRule = (ValidationRule) current;
            if(currentRule.index == rule.index){
                fieldValues[i] = rule;
            } else {
                List<ValidationRule> rules = new ArrayList<>(2);
                rules.add(currentRule);
                rules.add(rule);
                fieldValues[i] = rules;
            }
        } else if(current instanceof List){
            // A rule with the same index is replaced in place; otherwise the new rule goes to the
            // end of the list.
            List currentRules = (List) current;
            for(int j=0; j<currentRules.size(); ++j){
                ValidationRule currentRule = (ValidationRule) currentRules.get(j);
                if(currentRule.index == rule.index){
                    currentRules.set(j, rule);
                    return;
                }
            }
            currentRules.add(rule);
        }
    }

    public void addField(ProfileField field){
        visibleFields.add(field);
        fieldTypes[field.ordinal()] = resolveFieldType(field);
    }

    public void addValidatedField(ProfileField field, int index, double min, double max, int errorMsg){
        ValidationRule r = new ValidationRule(field, index, min, max, errorMsg);
        addRule(r);
    }

    public void reset(){
        visibleFields.clear();
        requiredFields.clear();
        Arrays.fill(fieldValues, null);
        for(int i=0; i<fieldTypes.length; ++i)
            fieldTypes[i] = null;
    }

    /**
     * currentSelectedItem is compared with the rule index, so it has to be the selected unit's
     * ordinal. Returns null if the field has no rule for that index.
     */
    public ValidationRule findRule(ProfileField field, int currentSelectedItem){
        int i = field.ordinal();
        Object o = fieldValues[i];
        if(o instanceof ValidationRule){
            ValidationRule r = (ValidationRule) o;
            if(r.index == currentSelectedItem) return r;
        } else if(o instanceof List){
            for(ValidationRule r : ((List<ValidationRule>) o)){
                if(r.index == currentSelectedItem)
                    return r;
            }
        }
        return null;
    }

    public ValueType getFieldType(ProfileField field) {
        ValueType t = fieldTypes[field.ordinal()];
        if(t == null){
            t = resolveFieldType(field);
        }
        return t;
    }

    public ExportAction getMode() {
        return mode;
    }

    public boolean isRequired(ProfileField field) {
        return requiredFields.contains(field);
    }

    public boolean isVisible(ProfileField field) {
        return visibleFields.contains(field);
    }

    /**
     * Also drops the required flag, so a hidden field is not required unless setRequired is called
     * for it again.
     */
    public void hideField(ProfileField field){
        visibleFields.remove(field);
        requiredFields.remove(field);
    }

    public void setRequired(ProfileField field, boolean required) {
        if(required)
            requiredFields.add(field);
        else
            requiredFields.remove(field);
    }

    /**
     * Overrides the resolved type. addField and reset overwrite it, so this has to be called after
     * setMode.
     */
    public void setFieldType(ProfileField birthDate, ValueType date) {
        fieldTypes[birthDate.ordinal()] = date;
    }

    public void setMode(ExportAction mode) {
        this.mode = mode;
        reset();
        // Base rules for every mode, each keyed by the ordinal of its unit: Age in years from 0 to
        // 120, Height at index 0 from 50 to 250, and Weight in kilograms from 2 to 250.
        addValidatedField(ProfileField.Age, AgeUnit.Years.ordinal(), 0.0, 120.0, R.string.shouldEnterAge);
        addValidatedField(ProfileField.Height, 0, 50, 250, R.string.shouldEnterHeight);
        addValidatedField(ProfileField.Weight, WeightUnit.Kg.ordinal(), 2, 250, R.string.shouldEnterWeight);
        switch (mode) {
            case Design:
                addDesignFields();
                break;
            case ExportToEDF:
                addExportEdfFields();
                break;
            case ExportToPDF:
                addExportPdfFields();
                break;
            // Uses the same field set as PDF export.
            case ExportToMitBih:
                addExportPdfFields();
                break;
            case SendToDoctor:
                addSendToDoctorFields();
                break;
        }
    }
}
