/*
 * Orders peaks by ascending time; each sort in these classes uses it.
 */
package ru.ixrevia.common.ecg.analysis;

class PeakComparator implements java.util.Comparator<Peak> {
  @Override
  public int compare(Peak o1, Peak o2) {
    return Double.compare(o1.time, o2.time);
  }
}
