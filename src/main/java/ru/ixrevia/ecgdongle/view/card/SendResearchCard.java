/*
 * Contract for a card that uploads a research; its listener hears when sending starts, succeeds
 * with a payment and profile, or fails, and receives a photo file to fill.
 */
package ru.ixrevia.ecgdongle.view.card;

import java.io.File;

import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.model.PatientInfo;

public interface SendResearchCard {
    void setSendResearchCardListener(SendResearchCardListener listener);


    interface SendResearchCardListener {

        void onSendStarted();

        void onSuccess(Payment payment, PatientInfo profile);

        void onError();

        void onPhotoTaken(File imageFile);
    }

    void setScrollCallback(ScrollCallback scrollCallback);
}
