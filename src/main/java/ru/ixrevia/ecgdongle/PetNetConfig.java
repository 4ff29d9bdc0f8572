/*
 * Supplies this app's configuration through one shared instance. It plugs a dongle manager factory
 * and a demo manager into AppConfig, maps dongle models to display names, and decides whether a
 * device is supported. It also sets the rate range, contract URL, logo and demo loop file, reports
 * ECG and cardio as supported, and turns off demo, export, sharing and debug features. Other
 * classes reach it through PetNetConfig.instance.
 */
package ru.ixrevia.ecgdongle;

import android.content.Context;

import java.util.List;

import ru.ixrevia.common.rhythm.estimate.RateRange;
import ru.ixrevia.ecgdongle.manager.DongleManagerFactory;
import ru.ixrevia.ecgdongle.model.settings.DongleModel;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.ui.cards.CardManager;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.demo.DemoDeviceName;
import ru.ixrevia.transport.demo.DemoManager;
import ru.ixrevia.transport.demo.LoopSignalSource;
import ru.ixrevia.transport.device.DeviceInfo;
import ru.ixrevia.transport.device.DeviceLabel;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;

public class PetNetConfig extends AppConfig {

    /**
     * Built when the class loads and typed as AppConfig, so callers see only the base API.
     */
    public static final AppConfig instance = new PetNetConfig();

    public PetNetConfig() {

        super(new DongleManagerFactory(), new DemoManager());
    }

    @Override
    public CardManager createCardManager(List<String> routeTag, FragmentManagerProvider manager) {

        return new ResearchCardFactory(routeTag, manager);
    }

    @Override
    public String getContractUrl(Context context) {

        return context.getString(R.string.contractUrl);
    }

    @Override
    public RateRange getRateRange() {

        return new RateRange(25, 2000);
    }

    /**
     * A demo label gets the demo name and each of the three dongle models its own name; any other
     * label, or an unlisted model, falls back to the base name.
     */
    @Override
    public String getDeviceName(DeviceInfo deviceInfo) {

        DeviceLabel label = deviceInfo.getChannelSpec().getInfo();

        if (label instanceof DemoDeviceName) {

            return "PetNet Demo";
        } else if (label instanceof DongleModel) {

            switch ((DongleModel) label) {

                case EcgDongle:

                    return "PetNet";
                case EcgDonglePlus:

                    return "PetNet Plus";
                case EcgDongleFull:

                    return "PetNet Full";
            }
        }
        return super.getDeviceName(deviceInfo);
    }

    @Override
    public void onAppStart() {

        super.onAppStart();

        // Set after the base start-up, so the demo loop signal reads this file name.
        LoopSignalSource.setFileName("mitbih-loop-PetNet.json");
    }

    /**
     * Gives one of three answers. A null device is unsupported and a virtual device is always
     * supported. null means the answer is not known yet: either there is no stamp, or the stamp
     * has tag 0 and the device has been opened fewer than three times. Otherwise only the fixed
     * stamp value counts. Example: tag 0 with open counter 2 gives null, while open counter 3 goes
     * on to the stamp comparison.
     */
    @Override
    public Boolean isDeviceSupported(IDevice device) {

        if (device == null) {

            return false;
        }
        if (device.getType() == DeviceType.Virtual) {

            return true;
        }

        DeviceStamp deviceStamp = device.getDeviceStamp();
        if (deviceStamp == null) {

            return null;
        }
        if (deviceStamp.tag == 0 && device.getOpenCounter() < 3) {

            return null;
        }
        return deviceStamp.stamp == -6192007373723129344L;
    }

    @Override
    public boolean isDemoAllowed() {

        return false;
    }

    @Override
    public boolean isExportAllowed() {

        return false;
    }

    @Override
    public boolean isSharingAllowed() {

        return false;
    }

    @Override
    public boolean isDebugAllowed() {

        return false;
    }

    @Override
    public boolean isEcgSupported() {

        return true;
    }

    @Override
    public boolean isCardioSupported() {

        return true;
    }

    @Override
    public int getLogoResId() {

        return R.raw.pdf_logo;
    }

    @Override
    public String getPublicKey() {

        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkj0C+Fgmicsef4jt142Bn2UIrfLs793u/CyyvYooRMwwStWhAcxfSTveqJJUZWi8r9f7EAIKhyhn6/VZMG+JezlCnEYY1Qkf1ivE4yvBxDc/4nRNPVUk675wJ0N4nyhuSOSylmA+1kepeZLUuoVlqGg+RS+11bJGYcs7+0V4PNNKIK+z7XdeT+TZF/Q+T3hZJayAeRouhJCiqRCURbvr2iHgvPqmivicPAXlUCB70jsZYgstbEJ75Oo8ptV6txIUvv+k7weqU1OnKNka5POBPHf9OuawPe3s32LWyjewiuFyY7raf7aTEj5Qq9seIm6plu2+iPfGwYRSJP6RDvm5AQIDAQAB";
    }
}
