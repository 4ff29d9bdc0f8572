/*
 * Mutable, nullable Integer holder that lets LiftingTransform.computeSplit return two lengths
 * through its arguments.
 */
package ru.ixrevia.common.ecg.wavelet;

public class IntHolder {
    private Integer value;

    public IntHolder(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
