/*
 * Identifies profile fields, with five numbered Spacer constants alongside the data fields, in
 * declaration order.
 */
package ru.ixrevia.ecgdongle.view.model;

public enum ProfileField {
    Age,
    Weight,
    Height,
    BirthDate,
    Sex,
    BorneDiseases,
    Email,
    Comment,
    Name,
    MyDoctorId,
    Stance,
    BioType,
    Pacemaker,
    Breed,
    PrevDiagnoses,
    MedicationsTaken,
    OwnersSurname,
    Spacer1,
    Spacer2,
    Spacer3,
    Spacer4,
    Spacer5,

    ;
}
