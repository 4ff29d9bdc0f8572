/*
 * Holds, in final fields, a sample position and the annotation paired with it.
 */
package ru.ixrevia.common.ecg.wavelet;

public class Event {

    public final int position;
    public final EcgAnnotation level;

    public Event(int position, EcgAnnotation level) {
        this.position = position;
        this.level = level;
    }
}
