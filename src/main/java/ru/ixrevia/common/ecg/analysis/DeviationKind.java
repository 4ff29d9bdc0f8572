/*
 * Selects which paired intervals countByKind counts, by band position.
 */
package ru.ixrevia.common.ecg.analysis;

public enum DeviationKind {
  ANY_DEVIATION,
  NORMAL,
  LOWER,
  UPPER
}
