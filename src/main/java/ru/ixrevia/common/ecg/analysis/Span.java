/*
 * Holds the start and end amplitudes of one paired interval.
 */
package ru.ixrevia.common.ecg.analysis;

class Span {

  public double startAmplitude;
  public double endAmplitude;

  public Span() { }

  public Span(double start, double end) {
    startAmplitude = start;
    endAmplitude   = end;
  }
}
