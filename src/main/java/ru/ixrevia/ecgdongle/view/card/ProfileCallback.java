/*
 * Notifies a listener of the patient profile a card has settled on.
 */
package ru.ixrevia.ecgdongle.view.card;

import ru.ixrevia.ecgdongle.model.PatientInfo;

public interface ProfileCallback {
    void onProfileChosen(PatientInfo profile);
}
