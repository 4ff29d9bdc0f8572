/*
 * Lists the waves, segments and intervals under which EcgAnalyzer files points.
 */
package ru.ixrevia.common.ecg.analysis;

public enum WaveType {
    OTHER,
    P_WAVE,
    Q_WAVE,
    R_WAVE,
    S_WAVE,
    T_WAVE,
    U_WAVE,
    PQ_SEGM,
    ST_SEGM,
    RR_INT,
    TP_INT,
    ST_INT,
    PQ_INT,
    QT_INT,
    QRS_COMP
}
