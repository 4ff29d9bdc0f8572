/*
 * Immutable range rule for one profile field. index tells rules of the same field apart; in
 * PatientFormModel it is the unit ordinal. min and max give the allowed range, and messageRes is
 * the error string resource.
 */
package ru.ixrevia.ecgdongle.view;

import ru.ixrevia.ecgdongle.view.model.ProfileField;

public class ValidationRule {
    public final ProfileField field;
    public final int index;
    public final double min;
    public final double max;
    public final int messageRes;

    public ValidationRule(ProfileField field, int index, double min, double max, int messageRes) {
        this.field = field;
        this.index = index;
        this.min = min;
        this.max = max;
        this.messageRes = messageRes;
    }
}
