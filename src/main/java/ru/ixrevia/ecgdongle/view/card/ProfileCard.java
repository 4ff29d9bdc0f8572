/*
 * Contract for views that display a profile, reload the stored one and report choices.
 */
package ru.ixrevia.ecgdongle.view.card;

import ru.ixrevia.ecgdongle.model.PatientInfo;

public interface ProfileCard {
    void setProfile(PatientInfo patientInfo);

    void loadProfile();

    void setProfileCallback(ProfileCallback profileCallback);
}
