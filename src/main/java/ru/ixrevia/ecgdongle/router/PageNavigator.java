/*
 * Decides which page the main activity should show, based on the current research job, the
 * attached device and which fragment is asking. The activity and current fragment host are held
 * only through weak references, so every action does nothing once the activity is gone. navigate
 * and navigateAfterFragment resolve the caller's FragmentType, then either build a scan page for a
 * usable, permitted device or fall back to the wait-for-USB page. buildStartPage chooses the first
 * page on its own, from the service's static job state.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.transport.device.IDevice;

public class PageNavigator {
    /**
     * Application context, used for device checks without keeping an activity alive.
     */
    protected final Context appContext;
    /**
     * Set by setActivity; weak so a destroyed activity can be collected, after which commands and
     * page changes are dropped.
     */
    WeakReference<MainActivityEcgStick> activityRef;
    WeakReference<FragmentHost> fragmentHost;

    public PageNavigator(Context context) {
        appContext = context.getApplicationContext();
    }

    public void sendStickMessage(int command, IDevice d) {
        MainActivityEcgStick activity = getActivity();
        if (activity != null) {
            activity.handleCommand(command, d);
        }
    }

    /**
     * Null both before setFragmentHost is called and after the host has been collected.
     */
    FragmentHost getFragmentHost() {
        if (fragmentHost == null) {
            return null;
        } else return fragmentHost.get();
    }

    MainActivityEcgStick getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Priority order: an unstarted live session with a config opens its results page (code 20);
     * otherwise, outside embedded mode, a device that supports reconnect and is usable and
     * permitted opens a new scan page (code 19); otherwise the wait-for-USB page (code 18).
     */
    public Page buildStartPage() {
        Research session = DongleResearchService.getCurrentSession();
        if (session != null && session.isNotStarted()) {
            StartScanningConfig config = DongleResearchService.getCurrentConfig();
            if (config != null) {
                return Page.forResearch(session, config);
            }
        }

        AppConfig config = PetNetConfig.instance;
        IDevice device = config.getDeviceManager().getDevice(null);
        if (device != null && device.supportsReconnect() && !config.isEmbedded() && device.isUsable(appContext) && device.isPermitted(appContext)) {
            return new Page(new StartScanningConfig(device));
        }

        return Page.waitForUsbPage();
    }

    /**
     * Leaves the results screen in place while it shows and the caller is another fragment type;
     * every other case goes to the wait-for-USB page.
     */
    protected void navigateFallback(FragmentHost.FragmentType type) {
        FragmentHost fragmentHost = getFragmentHost();
        if (fragmentHost != null && fragmentHost.getFragmentType() == FragmentHost.FragmentType.ResearchResultsFragment && type != FragmentHost.FragmentType.ResearchResultsFragment) {
            // do nothing
        } else {
            showPage(Page.waitForUsbPage());
        }
    }

    /**
     * Unlike navigate, this skips the device checks and goes straight to the fallback; a null
     * fragment counts as Unknown.
     */
    public void navigateAfterFragment(FragmentHost fragment) {
        FragmentHost.FragmentType fragmentType = fragment == null ? FragmentHost.FragmentType.Unknown : fragment.getFragmentType();
        navigateFallback(fragmentType);
    }

    public void setFragmentHost(FragmentHost fragmentHost) {
        this.fragmentHost = new WeakReference<>(fragmentHost);
    }

    /**
     * In embedded mode an Unknown caller causes no navigation; the results-screen guard is the
     * same as in navigateFallback.
     */
    protected void navigateWithDevice(IDevice d, FragmentHost.FragmentType type) {
        FragmentHost fragmentHost = getFragmentHost();

        if (PetNetConfig.instance.isEmbedded() && type == FragmentHost.FragmentType.Unknown) {
            return;
        }

        if (fragmentHost != null && fragmentHost.getFragmentType() == FragmentHost.FragmentType.ResearchResultsFragment && type != FragmentHost.FragmentType.ResearchResultsFragment) {
            // do nothing
        } else {
            StartScanningConfig config = new StartScanningConfig(d);
            navigateToConfig(config, type);
        }
    }

    /**
     * Adds flag 16 to the code 20 page from forResearch before showing it.
     */
    public void navigateToResearch(Research r, StartScanningConfig config) {
        Page page = Page.forResearch(r, config);
        page.withFlag(16);
        showPage(page);
    }

    public void setActivity(MainActivityEcgStick activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void showPage(Page page) {
        MainActivityEcgStick activity = getActivity();
        if (activity != null) {
            activity.showPage(page);
        }
    }

    /**
     * A local device while the charger is plugged in is not scanned: the wait page is shown and
     * command 5 is sent with no device, the same command DongleResearchService sends when power
     * arrives during a job. Otherwise a code 19 scan page is shown.
     */
    public void navigateToConfig(StartScanningConfig config, FragmentHost.FragmentType fragment) {
        if (config.device.isLocal() && BatteryChargingManager.getInstance().isPluggedIn()) {
            MainActivityEcgStick activty = getActivity();
            if (activty != null) {
                activty.showPage(Page.waitForUsbPage());
                activty.handleCommand(5, null);
            }
        } else {
            Page page = new Page(config);
            // coming from the results screen: remove back to the stick research page, inclusive
            if (fragment == FragmentHost.FragmentType.ResearchResultsFragment) {
                page.withRemoveToTag(Page.pageTag(19)).withRemoveToTagInclusive(true);
            }
            showPage(page);
        }
    }

    /**
     * Needs a live activity. A usable, permitted device leads to a scan; a usable but unpermitted
     * one falls back first and then sends command 3 with that device; an absent or unusable device
     * only falls back.
     */
    protected void navigateForDevice(FragmentHost.FragmentType type) {
        MainActivityEcgStick activity = getActivity();
        if (activity != null) {
            IDevice d = PetNetConfig.instance.getDeviceManager().getDevice(null);
            if (d != null && d.isUsable(appContext)) {
                if (d.isPermitted(appContext)) {
                    navigateWithDevice(d, type);
                } else {
                    navigateFallback(type);
                    activity.handleCommand(3, d);
                }
            } else {
                navigateFallback(type);
            }
        }
    }

    /**
     * In embedded mode only the three named fragment types navigate, so Unknown, including a null
     * caller, does nothing; outside embedded mode every type navigates.
     */
    public void navigate(FragmentHost fragment) {
        FragmentHost.FragmentType fragmentType = fragment == null ? FragmentHost.FragmentType.Unknown : fragment.getFragmentType();

        if (PetNetConfig.instance.isEmbedded()) {
            switch (fragmentType) {

                case DongleDetectionFragment:
                case StickResearchFragment:
                case ResearchResultsFragment:
                    navigateForDevice(fragmentType);
                    break;
            }
        } else {
            navigateForDevice(fragmentType);
        }
    }
}
