/*
 * Lists the complex shapes QrsFeatureTracker assigns from which of Q, R and S were seen.
 */
package ru.ixrevia.common.ecg.analysis;

public enum QrsType {
  QRS_TYPE_UNKNOWN,
  QRS_TYPE_NORMAL,
  QRS_TYPE_QR,
  QRS_TYPE_RS,
  QRS_TYPE_QS,
  QRS_TYPE_R
}
