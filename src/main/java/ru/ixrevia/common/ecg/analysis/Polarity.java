/*
 * Lists four polarity values: any, positive, negative and missing.
 */
package ru.ixrevia.common.ecg.analysis;

public enum Polarity {
    ANY_POLARITY,
    POSITIVE,
    NEGATIVE,
    MISSING
}
