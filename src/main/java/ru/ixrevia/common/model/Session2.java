/*
 * Holds one marked period within a study: its start time, duration, heart rate, symptom, category,
 * severity and note. The IdHolder id is stored in index. Research.findSessions selects from lists
 * of these by start time and duration.
 */
package ru.ixrevia.common.model;

import java.text.SimpleDateFormat;

import ru.ixrevia.common.database.IdHolder;

public class Session2 implements IdHolder {
    /**
     * Duration is private while the other fields are package-visible, so it changes only through
     * setDuration.
     */
    private long duration;
    int heartRate;
    Symptom symptom;
    NamedItem category;
    String note;
    int severity;
    int index;
    long startTime;

    @Override
    public void setId(int id) {
        index = id;
    }

    @Override
    public int getId() {
        return index;
    }

    /**
     * Gives the hour and minute, then the day, full month name and two-digit year, in the default
     * locale.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm, dd MMMM yy");

    public NamedItem getCategory() {
        return category;
    }

    public String getNote() {
        return note;
    }

    public long getDuration() {
        return duration;
    }

    public Symptom getSymptom() {
        return symptom;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getSeverity() {
        return severity;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setCategory(NamedItem category) {
        this.category = category;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSymptom(Symptom symptom) {
        this.symptom = symptom;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
