/*
 * Enumerates field value kinds, including a Spacer kind besides the data types.
 */
package ru.ixrevia.ecgdongle.view.model;

public enum ValueType {

    String,
    Email,
    Int,
    Double,
    Bool,
    Spacer,
    Other,

    ;
}
