/*
 * Mutable double holder that lets Denoiser.minMax return a minimum and a maximum through its
 * arguments.
 */
package ru.ixrevia.common.ecg.wavelet;

public class Extremum {

    private double value;

    public Extremum(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
