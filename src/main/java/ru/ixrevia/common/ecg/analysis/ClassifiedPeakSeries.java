/*
 * Labels each peak of a third series by where it falls among the start-to-end intervals that the
 * inherited QrsPairMatcher builds from r1 and r2. The constructor lets the superclass pair r1 and
 * r2 first. It then sorts the peaks and trims them to the time window, counts wide gaps between
 * neighbours, and classifies every kept peak against the intervals and their amplitude spans.
 * hasNoData also reports no data when no peak survives the trim.
 */
package ru.ixrevia.common.ecg.analysis;

public class ClassifiedPeakSeries extends QrsPairMatcher {

  protected java.util.ArrayList<android.util.Pair<Polarity, Peak>> classifiedPeaks =
      new java.util.ArrayList<android.util.Pair<Polarity, Peak>>();

  protected java.util.ArrayList<Peak> peaks = new java.util.ArrayList<Peak>();

  protected Integer gapCount;

  public ClassifiedPeakSeries(WaveType wt,
      java.util.ArrayList<Peak> r1, java.util.ArrayList<Peak> r2,
      java.util.ArrayList<Peak> peaks, double startMSec, double endMSec) {
    super(wt, r1, r2, startMSec, endMSec);

    // Sorting reorders the caller's list in place, and without a valid window that same list
    // object becomes this.peaks.
    java.util.Collections.sort(peaks, new PeakComparator());
    if (startMSec > 0 && endMSec > 0 && endMSec > startMSec) {
      int offset = 0;
      while (offset < peaks.size() && !(peaks.get(offset).time >= startMSec)) offset++;
      // -1 marks that no peak reaches startMSec, which stops both the copy loop and the final add.
      if (offset >= peaks.size()) offset = -1;
      int end = peaks.size() - 1;
      while (end >= 0 && !(peaks.get(end).time <= endMSec)) end--;
      int i = offset;
      while (i >= 0 && i < end && i < peaks.size()) {
        this.peaks.add(peaks.get(i));
        i++;
      }
      if (offset >= 0 && offset <= end && end < peaks.size()) this.peaks.add(peaks.get(end));
    } else {
      this.peaks = peaks;
    }
    gapCount = 0;
    for (int i = 0; i < this.peaks.size() - 1; i++) {
      // A gap counts only when the spacing strictly exceeds the wave type's ordinal scale.
      if (this.peaks.get(i+1).time - this.peaks.get(i).time > WaveScales.ordinalScale(wt))
        gapCount++;
    }
    for (int i = 0; i < this.peaks.size(); i++) {
      boolean classified = false;
      for (int j = 0; j < intervals.size(); j++) {
        // Bounds are strict, so a peak exactly on an interval edge stays MISSING. The first
        // containing interval wins, and its span shares index j.
        if (this.peaks.get(i).time < intervals.get(j).time + intervals.get(j).length &&
            this.peaks.get(i).time > intervals.get(j).time) {
          double mediumAmplitude = (spans.get(j).startAmplitude + spans.get(j).endAmplitude) / 2.0;
          if (this.peaks.get(i).amplitude < mediumAmplitude)
            classifiedPeaks.add(new android.util.Pair<Polarity, Peak>(
                Polarity.NEGATIVE, this.peaks.get(i)));
          else
            classifiedPeaks.add(new android.util.Pair<Polarity, Peak>(
                Polarity.POSITIVE, this.peaks.get(i)));
          classified = true;
          break;
        }
      }
      if (!classified)
        classifiedPeaks.add(new android.util.Pair<Polarity, Peak>(
            Polarity.MISSING, this.peaks.get(i)));
    }
  }

  @Override
  public boolean hasNoData() {
    return super.hasNoData() || peaks.isEmpty();
  }
}
