/*
 * Pairs each start peak of r1 with the next end peak of r2 that follows within the wave type's
 * scale. Each pair yields an interval (start time and length), a span of the two amplitudes and a
 * band taken from the start peak's extra values. The three lists grow together, so index i refers
 * to the same pair in each. The constructor sorts both series, optionally restricts them to the
 * time window and hands index ranges to matchPeaks. The query methods then read the lists and
 * return neutral values when hasNoData.
 */
package ru.ixrevia.common.ecg.analysis;

public class QrsPairMatcher extends EcgFeature {

  /**
   * Tallies peaks left unpaired or skipped while matching, plus one per whole ordinal scale
   * between consecutive interval starts.
   */
  protected Integer matchCount = 0;

  protected java.util.ArrayList<Interval> intervals = new java.util.ArrayList<Interval>();

  protected java.util.ArrayList<Span> spans = new java.util.ArrayList<Span>();

  /**
   * For each pair, time holds the band centre and value its half-width, read from the start peak's
   * secondaryValue and tertiaryValue.
   */
  protected java.util.ArrayList<Sample> bands = new java.util.ArrayList<Sample>();

  public QrsPairMatcher(WaveType wt,
      java.util.ArrayList<Peak> r1, java.util.ArrayList<Peak> r2,
      double startMsec, double endMsec) {
    super(wt);
    // An empty series leaves all lists empty, so hasNoData reports true.
    if (r1.isEmpty() || r2.isEmpty()) return;

    java.util.Collections.sort(r1, new PeakComparator());
    java.util.Collections.sort(r2, new PeakComparator());

    int offset1 = 0, end1 = r1.size() - 1;
    int offset2 = 0, end2 = r2.size() - 1;

    // The window applies only with positive start and end and end after start; otherwise both
    // whole series are used.
    if (startMsec > 0 && endMsec > 0 && endMsec > startMsec) {
      int ncur = offset1;
      while (ncur < r1.size() && !(r1.get(ncur).time >= startMsec)) ncur++;
      offset1 = ncur;

      ncur = r1.size() - 1;
      while (ncur >= 0 && !(r1.get(ncur).time <= endMsec)) ncur--;
      end1 = ncur;

      ncur = offset2;
      while (ncur < r2.size() && !(r2.get(ncur).time >= startMsec)) ncur++;
      offset2 = ncur;

      ncur = r2.size() - 1;
      while (ncur >= 0 && !(r2.get(ncur).time <= endMsec)) ncur--;
      end2 = ncur;

      // An empty range in either series, such as a window holding no r1 peak, skips matching.
      if (offset1 > end1 || offset2 > end2) return;
      matchPeaks(r1, offset1, end1, r2, offset2, end2);
    } else {
      matchPeaks(r1, offset1, end1, r2, offset2, end2);
    }
  }

  private void matchPeaks(java.util.ArrayList<Peak> r1, int offset1, int end1,
                          java.util.ArrayList<Peak> r2, int offset2, int end2) {
    matchCount = 0;
    if (r1.isEmpty() || r2.isEmpty()) return;

    // Skips and tallies end peaks that do not lie after the first start peak, stopping at the last
    // end peak.
    while (r1.get(offset1).time >= r2.get(offset2).time) {
      if (offset2 != end2) { matchCount++; offset2++; }
      else break;
    }
    // Skips and tallies trailing start peaks that do not lie before the last end peak.
    while (end1 >= 0 && r2.get(end2).time <= r1.get(end1).time) {
      if (end1 != offset1) { matchCount++; end1--; }
      else break;
    }
    // Drops and tallies end peaks lying at least the wave scale after the last kept start peak.
    while (end2 >= 0 && r2.get(end2).time - r1.get(end1).time >= WaveScales.waveScale(waveType)) {
      matchCount++;
      end2--;
      if (end2 == offset2) break;
    }

    // Each pass consumes one start peak. End peaks before it are tallied and skipped, and running
    // out of end peaks ends matching.
    while (offset1 != end1 + 1 && offset2 != end2 + 1) {
      if (offset1 >= r1.size()) break;
      while (r2.get(offset2).time - r1.get(offset1).time < 0) {
        matchCount++;
        offset2++;
        if (offset2 >= r2.size()) return;
      }
      // A gap up to and including the wave scale makes a pair and consumes the end peak. A start
      // peak with no close end is only tallied.
      if (r2.get(offset2).time - r1.get(offset1).time <= WaveScales.waveScale(waveType)) {
        Interval vt = new Interval();
        Sample band = new Sample();

        vt.time   = r1.get(offset1).time;
        vt.length = r2.get(offset2).time - r1.get(offset1).time;
        band.time = r1.get(offset1).secondaryValue;
        band.value = r1.get(offset1).tertiaryValue;
        intervals.add(vt);
        bands.add(band);
        spans.add(new Span(r1.get(offset1).amplitude, r2.get(offset2).amplitude));
        offset2++;
        if (intervals.size() >= 2) {
          double lastInterval_ms = intervals.get(intervals.size() - 1).time
                                 - intervals.get(intervals.size() - 2).time;
          // Adds floor(spacing / ordinal scale): a spacing of 2.5 scales adds 2, and exactly 2
          // scales also adds 2.
          while ((lastInterval_ms -= WaveScales.ordinalScale(waveType)) >= 0) {
            matchCount++;
          }
        }
      } else {
        matchCount++;
      }
      offset1++;
    }
  }

  public boolean hasNoData() {
    return intervals.isEmpty() || spans.isEmpty();
  }

  /**
   * Turns each pair into one peak at the interval midpoint with the mean of its two amplitudes.
   * For example, an interval at 100 with length 40 gives time 120.
   */
  public java.util.ArrayList<Peak> toPeaks() {
    java.util.ArrayList<Peak> result = new java.util.ArrayList<Peak>();
    if (hasNoData()) return result;
    for (int i = 0; i < intervals.size(); i++) {
      double time      = intervals.get(i).time;
      double length    = intervals.get(i).length;
      double ampl_high = spans.get(i).startAmplitude;
      double ampl_low  = spans.get(i).endAmplitude;
      Peak p = new Peak();
      p.time      = (time + (time + length)) / 2.0;
      p.amplitude = (ampl_high + ampl_low) / 2.0;
      result.add(p);
    }
    return result;
  }

  public double averageMidpoint() {
    if (hasNoData()) return 0.0;
    double sum = 0.0;
    for (int i = 0; i < spans.size(); i++)
      sum += (spans.get(i).startAmplitude + spans.get(i).endAmplitude) / 2.0;
    Integer beats = countByKind(DeviationKind.ANY_DEVIATION);
    // Divides the summed span midpoints by the interval count, giving their mean.
    return beats != 0 ? sum / beats.doubleValue() : 0.0;
  }

  public Peak lowestPeak() {
    if (hasNoData()) return new Peak();
    java.util.ArrayList<Peak> peaks = toPeaks();
    if (peaks.isEmpty()) return new Peak();
    // minimal is the list's first element, updated in place to the lowest amplitude and its time;
    // ties keep the earlier peak.
    Peak minimal = peaks.get(0);
    for (int i = 0; i < peaks.size(); i++) {
      if (minimal.amplitude > peaks.get(i).amplitude) {
        minimal.amplitude = peaks.get(i).amplitude;
        minimal.time      = peaks.get(i).time;
      }
    }
    return minimal;
  }

  public Peak highestPeak() {
    if (hasNoData()) return new Peak();
    java.util.ArrayList<Peak> peaks = toPeaks();
    if (peaks.isEmpty()) return new Peak();
    // Same scan as lowestPeak but for the highest amplitude; ties keep the earlier peak.
    Peak maximal = peaks.get(0);
    for (int i = 0; i < peaks.size(); i++) {
      if (maximal.amplitude < peaks.get(i).amplitude) {
        maximal.amplitude = peaks.get(i).amplitude;
        maximal.time      = peaks.get(i).time;
      }
    }
    return maximal;
  }

  /**
   * ANY_DEVIATION and unknown kinds count every pair. The others compare each span midpoint with
   * its band, centre plus or minus half-width. With centre 1.0 and half-width 0.2, midpoint 1.1 is
   * NORMAL (bounds inclusive), 0.7 is LOWER and 1.3 is UPPER.
   */
  public Integer countByKind(DeviationKind deviation) {
    if (hasNoData()) return 0;
    int rezult;
    switch (deviation) {
      case ANY_DEVIATION:
        rezult = intervals.size();
        break;
      case NORMAL:
        rezult = 0;
        for (int i = 0; i < spans.size(); i++) {
          double ampl = (spans.get(i).startAmplitude + spans.get(i).endAmplitude) / 2.0;
          if (ampl >= (bands.get(i).time - bands.get(i).value) &&
              ampl <= (bands.get(i).time + bands.get(i).value))
            rezult++;
        }
        break;
      case LOWER:
        rezult = 0;
        for (int i = 0; i < spans.size(); i++) {
          double ampl = (spans.get(i).startAmplitude + spans.get(i).endAmplitude) / 2.0;
          if (ampl < (bands.get(i).time - bands.get(i).value))
            rezult++;
        }
        break;
      case UPPER:
        rezult = 0;
        for (int i = 0; i < spans.size(); i++) {
          double ampl = (spans.get(i).startAmplitude + spans.get(i).endAmplitude) / 2.0;
          if (ampl > (bands.get(i).time + bands.get(i).value))
            rezult++;
        }
        break;
      default:
        rezult = intervals.size();
    }
    return rezult;
  }
}
