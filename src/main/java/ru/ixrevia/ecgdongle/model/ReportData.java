/*
 * Presents a research, the patient's profile and the recording channel through the Recording
 * interface that report export reads. Most getters read the PatientInfo at call time, so later
 * edits to it show up. Age is copied at construction and can be overridden with setAge without
 * touching the patient. Heart rate variability and biotype are returned only when their feature
 * flags are on.
 */
package ru.ixrevia.ecgdongle.model;

import org.threeten.bp.LocalDate;

import app.channel.ChannelState;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.transport.device.DeviceInfo;

public class ReportData implements Recording {

    final boolean synced;
    ExportSettings exporter;
    final ChannelState channel;
    final Research research;
    final PatientInfo patient;
    /**
     * Copy of patient.age taken in the constructor; setAge changes only this copy.
     */
    int age;

    public ReportData(final Research research, final PatientInfo patient,
                      final ChannelState channel, final boolean synced) {
        this.research = research;
        this.patient = patient;
        age = patient.age;
        this.channel = channel;
        this.synced = synced;
    }

    @Override
    public int getHeight() {
        return patient.height;
    }

    @Override
    public boolean isSynced() {
        return synced;
    }

    @Override
    public DeviceInfo getDevice() {
        // The channel must be non-null; a null channel throws a NullPointerException here.
        return channel.getDeviceInfo();
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public String getBreed() {
        return patient.breed;
    }

    @Override
    public LocalDate getBirthDate() {
        return patient.getBirthDate();
    }

    @Override
    public float getWeight() {
        // Narrowed from double to float, so very precise weights lose digits.
        return (float) patient.weight;
    }

    @Override
    public String getComment() {
        return patient.note;
    }

    @Override
    public String getName() {
        return patient.name;
    }

    @Override
    public Profile.Gender getGender() {
        return patient.gender;
    }

    @Override
    public double getHeartRateVariability() {
        // Reported as 0 whenever the location feature is disabled, whatever the research holds.
        return PetNetConfig.instance.isLocationEnabled() ? research.getHeartRateVariability() : 0;
    }

    @Override
    public String getBioType() {
        // Null when the extended profile is disabled, even if the patient has a biotype.
        return PetNetConfig.instance.isExtendedProfileEnabled() ? patient.bioType : null;
    }

    @Override
    public ExportSettings getPdfExporter() {
        // Null until setExporter is called.
        return exporter;
    }

    public void setAge(final int age) {
        this.age = age;
    }

    public void setExporter(final ExportSettings exporter) {
        this.exporter = exporter;
    }
}
