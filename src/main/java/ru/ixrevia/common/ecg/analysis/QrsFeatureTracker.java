/*
 * Assembles one QRS complex from annotation points fed one at a time, recording onset, Q, R and S
 * peak times and offset. It derives a complex shape from which peaks were seen. addFeaturePoint
 * wraps applyFeaturePoint and turns any thrown error into the invalid flag. Points before an onset
 * are ignored, and timing limits measured from onset decide whether a point is kept. The anomaly
 * and invalid flags record points that break the expected order.
 */
package ru.ixrevia.common.ecg.analysis;

import android.util.Log;

import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;

public class QrsFeatureTracker {

  private static final String LOG_TAG = "i";

  public double onsetTime  = -1.0;
  public double offsetTime = -1.0;

  public double    lastInterval = -1.0;
  public QrsType   qrsType      = QrsType.QRS_TYPE_UNKNOWN;

  public double qPeakTime = -1.0;
  public double rPeakTime = -1.0;
  public double sPeakTime = -1.0;

  public boolean anomaly = false;
  public boolean invalid = false;

  public void addFeaturePoint(EcgAnnotation qrsFeature, double time) {
    try {
      applyFeaturePoint(qrsFeature, time);
    } catch (Throwable e) {
      Log.e(LOG_TAG, "addFeaturePoint: ", e);
      invalid = true;
    }
  }

  public void applyFeaturePoint(EcgAnnotation qrsFeature, double time) {
    // Negative times are ignored, matching the -1 that every time field uses as unset.
    if (time < 0.0) return;

    // Once both onset and offset are set the complex is closed, and any later point only marks an
    // anomaly.
    if (onsetTime >= 0.0 && offsetTime > 0.0) {
      anomaly = true;
      return;
    }

    // A point past onset plus the ordinal scale ends tracking: anomaly if an R peak or both Q and
    // S were seen, otherwise invalid.
    if (onsetTime >= 0.0 && time > onsetTime + WaveScales.ordinalScale(WaveType.QRS_COMP)) {
      boolean hasQ = qPeakTime >= 0.0, hasR = rPeakTime >= 0.0, hasS = sPeakTime >= 0.0;
      if ((hasQ && hasR) || (hasQ && hasS) || (hasR && hasS) || hasR) {
        anomaly = true;
      } else {
        invalid = true;
      }
      return;
    }

    switch (qrsFeature) {
      case QRS_ONSET:
        if (onsetTime < 0.0) {
          onsetTime = time;
        } else {
          // A second onset is an anomaly if a shape was already set; otherwise the complex is
          // invalid.
          if (qrsType != QrsType.QRS_TYPE_UNKNOWN) anomaly = true;
          else invalid = true;
        }
        break;

      case QPEAK_SMALL:
      case QPEAK_BIG:
        if (onsetTime < 0.0) return;
        // Q must fall within 0.4 of the wave scale after onset, while R, S and offset get the full
        // scale.
        if (time > onsetTime + 0.4 * WaveScales.waveScale(WaveType.QRS_COMP)) invalid = true;
        else qPeakTime = time;
        break;

      case RPEAK_SMALL:
      case RPEAK_BIG:
        if (onsetTime < 0.0) return;
        if (time > onsetTime + WaveScales.waveScale(WaveType.QRS_COMP)) invalid = true;
        else {
          rPeakTime = time;
          lastInterval = time - onsetTime;
          if (qPeakTime >= 0.0) qrsType = QrsType.QRS_TYPE_QR;
          else qrsType = QrsType.QRS_TYPE_R;
        }
        break;

      case SPEAK_SMALL:
      case SPEAK_BIG:
        if (onsetTime < 0.0) return;
        if (time > onsetTime + WaveScales.waveScale(WaveType.QRS_COMP)) invalid = true;
        else {
          sPeakTime    = time;
          lastInterval = time - onsetTime;
          // Shape depends on what came before S. With onset 0.10, Q at 0.12 and R at 0.14, an S at
          // 0.17 gives NORMAL and lastInterval 0.07. An S with neither Q nor R leaves the shape
          // unchanged.
          if (qPeakTime >= 0.0 && rPeakTime > 0.0) qrsType = QrsType.QRS_TYPE_NORMAL;
          else if (qPeakTime >= 0.0) qrsType = QrsType.QRS_TYPE_QS;
          else if (rPeakTime >= 0.0) qrsType = QrsType.QRS_TYPE_RS;
        }
        break;

      case QRS_OFFSET:
        if (onsetTime < 0.0) return;
        if (time > onsetTime + WaveScales.waveScale(WaveType.QRS_COMP)) invalid = true;
        else {
          offsetTime   = time;
          lastInterval = time - onsetTime;
        }
        break;

      default:
        break;
    }
  }
}
