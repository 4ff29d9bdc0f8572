/*
 * Version 2 dongle settings built on ChannelConfig. The channel count decides the model, the
 * frequency divider and which calibration words must be marked before the device counts as
 * calibrated. Counts other than 2, 3, 4 and 8 throw. The calibration flags live only in memory:
 * toJson does not write them, and both constructors leave them false.
 */
package ru.ixrevia.ecgdongle.model.settings;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.ChannelConfig;

public class SettingsV2 extends ChannelConfig {

    public int reportNumber;
    private boolean flagZero = false;
    private boolean flagOne = false;
    private boolean flagTwo = false;

    /**
     * The version is 2 here.
     */
    public SettingsV2(int channels, int bufferSize) {
        super(2, channels, bufferSize);
    }

    @Override
    public DongleModel getInfo() {
        switch (channelCount) {
            case 2: return DongleModel.EcgDongle;
            case 3: return DongleModel.EcgDongle3ch;
            case 4: return DongleModel.EcgDonglePlus;
            case 8: return DongleModel.EcgDongleFull;
            default: throw new RuntimeException("not implemented for channels: "+channelCount);
        }
    }

    public int getFrequencyDivider() {
        switch (channelCount) {
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            default:
                throw new RuntimeException("not supported channels amount: "+channelCount);
        }
    }

    public boolean isCalibrated() {
        // Two or three channels need word 0, four need words 0 and 1, and eight need words 0, 1
        // and 2.
        switch (channelCount) {
            case 3:
            case 2:
                return flagZero;
            case 4:
                return flagZero & flagOne;
            case 8:
                return (flagZero & flagOne) & flagTwo;
            default:
                throw new RuntimeException("not supported channels amount: "+channelCount);
        }
    }

    /**
     * Words other than 0 to 2 are ignored, and flags are only ever set, never cleared.
     */
    public void setFlag(int word) {
        switch (word) {
            case 0: flagZero = true; break;
            case 1: flagOne = true; break;
            case 2: flagTwo = true;
                break;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Forces version 2 in the output so SettingsParser dispatches back to this class when the
        // JSON is read.
        json.put("v", 2);
        return json;
    }

    public SettingsV2(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
