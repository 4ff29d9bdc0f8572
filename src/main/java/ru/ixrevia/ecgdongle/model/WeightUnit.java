/*
 * Weight units, each giving its lowercase symbol for display.
 */
package ru.ixrevia.ecgdongle.model;

public enum  WeightUnit {
    Kg,
    G;

    public String getSymbol() {
        switch (this) {
            case Kg:
                return "kg";
            case G:
                return "g";
        }

        // Unreachable for the two declared constants.
        throw new IllegalArgumentException("Not implemented for: " + this);
    }
}
