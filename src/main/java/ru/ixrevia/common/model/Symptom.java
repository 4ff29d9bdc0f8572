/*
 * Fixed set of symptom values that a Session2 can record.
 */
package ru.ixrevia.common.model;

public enum Symptom {
    Ok, Wheeze, Gasp, PressingWeakness, StabbingPain, TenderPain,
    Weakness, Dizziness, Palpitation, Intermission
}
