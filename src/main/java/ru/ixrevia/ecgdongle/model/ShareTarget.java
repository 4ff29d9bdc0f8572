/*
 * Share destinations, each mapped to a web address and an info string resource; the fourth
 * constant has no address.
 */
package ru.ixrevia.ecgdongle.model;

import ru.ixrevia.petnet.R;

public enum ShareTarget {
    SendToCardioCloud,
    SendToMedArchive,
    SendToZdrav24,
    MyDoctorId;

    /**
     * Returns the constant's address, or null for MyDoctorId, so callers must handle a missing
     * address.
     */
    public String getUrl() {
        switch (this) {
            case SendToCardioCloud:
                return "https://cardio-cloud.ru";
            case SendToMedArchive:
                return "https://medarhiv.ru";
            case SendToZdrav24:
                return "https://zdrav24.ru";
            case MyDoctorId:
                return null;
        }

        // Reached only if a constant is added without a case above; the switch currently covers
        // all four.
        throw new RuntimeException("not implemented topic" + name());
    }

    public int getInfoResId() {
        switch (this) {
            case SendToCardioCloud:
                return R.string.infoSendCardioCloud;

            case SendToMedArchive:
                return R.string.infoSendToMedarchive;

            case SendToZdrav24:
                return R.string.infoSendToZdrav24;

            case MyDoctorId:
                return R.string.infoMyDoctorId;
        }

        throw new RuntimeException("not implemented topic" + name());
    }
}
