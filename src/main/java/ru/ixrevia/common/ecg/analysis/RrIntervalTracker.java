/*
 * Keeps the last three spacings between successive beat times and recomputes the regular flag from
 * them on each beat once all three exist. The first three calls only fill this history and leave
 * regular false.
 */
package ru.ixrevia.common.ecg.analysis;

class RrIntervalTracker {

  public double firstInterval  = -1.0;
  public double secondInterval = -1.0;
  public double thirdInterval  = -1.0;
  public double lastBeatTime   = -1.0;
  public boolean regular       = false;

  public RrIntervalTracker() { }

  public void addBeat(double beatTime) {
    if (lastBeatTime < 0.0) {
      lastBeatTime = beatTime;
      regular      = false;
      return;
    }
    if (firstInterval < 0.0) {
      firstInterval = beatTime - lastBeatTime;
      lastBeatTime  = beatTime;
      regular       = false;
      return;
    }
    if (secondInterval < 0.0) {
      secondInterval = beatTime - lastBeatTime;
      lastBeatTime   = beatTime;
      regular        = false;
      return;
    }
    if (thirdInterval < 0.0) {
      thirdInterval = beatTime - lastBeatTime;
      lastBeatTime  = beatTime;
    } else {
      // Once the history is full, spacings shift one place and the newest spacing becomes the
      // third.
      firstInterval  = secondInterval;
      secondInterval = thirdInterval;
      thirdInterval  = beatTime - lastBeatTime;
      lastBeatTime   = beatTime;
    }

    // Each spacing must give 60/spacing between 40 and 200, that is, lie between 0.3 and 1.5. A
    // zero spacing gives infinity and a negative one a negative rate, and both fail.
    if (60.0 / firstInterval  < 40.0 || 60.0 / firstInterval  > 200.0) { regular = false; return; }
    if (60.0 / secondInterval < 40.0 || 60.0 / secondInterval > 200.0) { regular = false; return; }
    if (60.0 / thirdInterval  < 40.0 || 60.0 / thirdInterval  > 200.0) { regular = false; return; }

    // Flags a middle spacing more than 15% shorter than both neighbours. For spacings 1.0, 0.8,
    // 1.0 this holds, since 0.92 is below 1.0.
    if (secondInterval * 1.15 < firstInterval && 1.15 * secondInterval < thirdInterval) {
      regular = true;
      return;
    }
    // Also flags two similar short spacings, each under 0.8 and within 0.3 of each other, followed
    // by one longer than 2.4 times their sum.
    if (Math.abs(firstInterval - secondInterval) < 0.3 &&
        firstInterval < 0.8 && secondInterval < 0.8 &&
        thirdInterval > 2.4 * (firstInterval + secondInterval)) {
      regular = true;
      return;
    }
    regular = false;
  }
}
