package ru.ixrevia.common.cardiogram.gl.model;

/**
 * Known ways the GL cardiogram fails on a device. The names are stored in SharedPreferences by
 * FailReasonStore, so they must not change.
 */
public enum FailureKind {
    /**
     * Drawing with 32-bit element indices failed (GLES 2 without OES_element_index_uint).
     */
    FailedIntIndices
}
