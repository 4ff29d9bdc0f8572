/*
 * Enumerates the supported dongle models and gives each one the label shown for it through
 * DeviceLabel.
 */
package ru.ixrevia.ecgdongle.model.settings;

import ru.ixrevia.transport.device.DeviceLabel;

public enum DongleModel implements DeviceLabel {
    EcgDongle,
    EcgDonglePlus,
    EcgDongleFull,
    EcgDongle3ch;

    @Override
    public String getDisplayName() {
        switch (this) {
            case EcgDongle: return "ECG Dongle";
            case EcgDonglePlus: return "ECG Dongle Plus";
            case EcgDongleFull: return "ECG Dongle Full";
            case EcgDongle3ch: return "RHYTHM20";
            // This branch is reached only if a constant is added to the enum without its own case
            // here.
            default: throw new RuntimeException("not implemented for type: "+name());
        }
    }
}
