/*
 * Lists the units an age can be counted in and maps each one to a lowercase singular unit name.
 */
package ru.ixrevia.ecgdongle.model;

public enum AgeUnit {
    Years,
    Months;

    public String getUnitName() {
        switch (this) {
            case Years:
                return "year";
            case Months:
                return "month";
        }
        throw new IllegalArgumentException("Not implemented for: " + this);
    }
}
