package ru.ixrevia.common.model;

import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.transport.device.DeviceInfo;

/**
 * Read-only accessors of a recording. Gender uses the Profile.Gender enum.
 */
public interface Recording {
    float getScore();
    String getComment();
    ExportSettings getPdfExporter();
    boolean isSynced();
    DeviceInfo getDevice();
    int getChannel();
    int getCount();
    org.threeten.bp.LocalDate getDate();
    String getOwner();
    String getName();
    String getFileName();
    double getWeight();
    Profile.Gender getGender();
}
