/*
 * Three body positions, declared as plain constants with no data or behaviour.
 */
package ru.ixrevia.ecgdongle.model;

public enum  Posture {
    Sit,
    Stay,
    Lay
}
