/*
 * Holds one detected point: time, amplitude and two auxiliary values; equality compares time only.
 */
package ru.ixrevia.common.ecg.analysis;

class Peak {

  public double time            = 0.0;
  public double amplitude       = 0.0;
  public double secondaryValue  = 0.0;
  public double tertiaryValue   = 0.0;

  public Peak() { }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof Peak)) return false;
    Peak vt = (Peak) obj;
    return Double.compare(this.time, vt.time) == 0;
  }
}
