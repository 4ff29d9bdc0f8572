/*
 * Read-only view of a recording's subject and context: body measures, birth date, gender, comment,
 * device, sync state and PDF export settings.
 */
package ru.ixrevia.common.model;

import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.transport.device.DeviceInfo;

public interface Recording {
    float getWeight();
    String getComment();
    ExportSettings getPdfExporter();
    boolean isSynced();
    DeviceInfo getDevice();
    int getAge();
    int getHeight();
    org.threeten.bp.LocalDate getBirthDate();
    String getBioType();
    String getName();
    String getBreed();
    double getHeartRateVariability();
    Profile.Gender getGender();
}
