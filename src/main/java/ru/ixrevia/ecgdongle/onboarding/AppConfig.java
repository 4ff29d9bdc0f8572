/*
 * Holds the app's overridable configuration: it puts the given device providers behind one
 * composite provider and hands out the device manager, channel parser and known-device group
 * through it. A page router and a page navigator are built on first use by overridable factory
 * methods, with double-checked locking so each is created once per instance. Most other methods
 * are defaults that a subclass can override: feature switches, timeouts, the device name, the
 * instruction cards and the activity hook. The logo resource and public key have no default and
 * must come from the subclass.
 */
package ru.ixrevia.ecgdongle.onboarding;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import app.channel.ChannelParser;
import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.common.rhythm.estimate.RateRange;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.router.DefaultPageRouter;
import ru.ixrevia.ecgdongle.router.PageNavigator;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.ecgdongle.ui.cards.CardManager;
import ru.ixrevia.ecgdongle.ui.state.CardSlot;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceInfo;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.ReplyMode;
import ru.ixrevia.transport.manager.CompositeDeviceProvider;
import ru.ixrevia.transport.manager.device.CompositeDeviceManager;
import ru.ixrevia.transport.manager.device.DeviceProvider;

public abstract class AppConfig {

    /**
     * Single provider that every device lookup goes through; set once in the constructor.
     */
    protected final CompositeDeviceProvider deviceManager;

    public AppConfig(DeviceProvider... deviceManagers) {
        // A lone composite provider is reused as it is rather than wrapped again; any other
        // argument list, an empty one included, is wrapped in a new composite.
        if (deviceManagers.length == 1 && deviceManagers[0] instanceof CompositeDeviceProvider)
            this.deviceManager = (CompositeDeviceProvider)deviceManagers[0];
        else this.deviceManager = new CompositeDeviceProvider(deviceManagers);
    }

    public CardManager createCardManager(List<String> ids, FragmentManagerProvider provider) {
        return new CardManager(ids, provider);
    }

    public ChannelParser getChannelParser() {
        return deviceManager.getLoader();
    }

    protected PageRouter createPageRouter() {
        return new DefaultPageRouter();
    }

    /**
     * Both fields start null and are filled by the first call to the matching getter; volatile
     * lets the unlocked first read see a fully built object.
     */
    protected volatile PageRouter pageRouter;
    private volatile PageNavigator navigator;

    public final CompositeDeviceManager getDeviceManager() {
        // Always resolves through the application context, while handleEvent uses the context its
        // caller passes in.
        return deviceManager.getManager(TheApplicationEcgDongle.getAppContext());
    }

    public void handleEvent(Context ctx, ReplyMode replyMode) {
        deviceManager.getManager(ctx).handleEvent(replyMode);
    }

    public String getDeviceName(Context ctx) {
        return ctx.getString(R.string.publicEcgDongleDeviceName);
    }

    public RateRange getRateRange() {
        return new RateRange();
    }

    public CardSlot[] getInstructionSlots(Context ctx) {
        String str = getDeviceName(ctx);
        String[] instructions = ctx.getResources().getStringArray(R.array.instructions);
        // Swaps each _DEVICE_ placeholder for the device name; replaceAll reads the name as a
        // replacement pattern, so a '$' or '\' in it is treated specially.
        for (int index = 0; index < instructions.length; index++)
            instructions[index] = instructions[index].replaceAll("_DEVICE_", str);
        // Builds five slots numbered 1 to 5 from entries 0, 1, 3, 4 and 5, so the string array
        // needs at least six entries; only slot 2 has its flag set to true.
        return new CardSlot[]{new CardSlot(1, instructions[0], R.drawable.instructions1, false),
                new CardSlot(2, instructions[1], R.drawable.instructions2, true),
                new CardSlot(3, instructions[3], R.drawable.instructions3, false),
                new CardSlot(4, instructions[4], R.drawable.instructions4, false),
                new CardSlot(5, instructions[5], R.drawable.instructions5, false)
        };
    }

    public final PageRouter getPageRouter() {
        PageRouter currentInstance = pageRouter;
        if (currentInstance == null) {
            // Locks on the class, so every instance and both lazy getters share one lock; the
            // second read inside the lock stops two threads from each calling createPageRouter.
            synchronized (AppConfig.class) {
                currentInstance = pageRouter;
                if (currentInstance == null) {
                    pageRouter = currentInstance = createPageRouter();
                }
            }
        }
        return currentInstance;
    }

    public PermissionGroup getKnownDevices() {
        return deviceManager.getKnownDevices();
    }

    public final PageNavigator getNavigator() {
        PageNavigator current = navigator;
        if (current == null) {
            synchronized (AppConfig.class) {
                current = navigator;
                if (current == null) {
                    // Same double-checked pattern as getPageRouter, so createNavigator runs at
                    // most once per instance.
                    navigator = current = createNavigator();
                }
            }
        }
        return current;
    }

    public String getDeviceName(DeviceInfo info) {
        return info.getName();
    }

    public Boolean isDeviceSupported(IDevice work) {
        // Any non-null device counts as supported; the result is a boxed Boolean and is never
        // null.
        return work == null ? Boolean.FALSE : Boolean.TRUE;
    }

    protected PageNavigator createNavigator() {
        return new PageNavigator(TheApplicationEcgDongle.getAppContext());
    }

    /**
     * One shared hook whose callbacks do nothing, returned by every config that does not override
     * getActivityHook.
     */
    private static final ActivityHook noOpListener = new ActivityHook() {
        @Override
        public void onEnter(Activity activity) {
        }

        @Override
        public void onLeave(Activity activity) {
        }
    };

    public ActivityHook getActivityHook() {
        return noOpListener;
    }

    /**
     * From here on, most methods return fixed defaults that a subclass can override to turn
     * features on or off.
     */
    public boolean isAirModeSupported() {
        return true;
    }

    public boolean isAllowed() {
        return true;
    }

    /**
     * Subclasses must supply the logo resource id and the public key.
     */
    public abstract int getLogoResId();

    public abstract String getPublicKey();

    /**
     * Empty by default; a subclass can override it to do work at start.
     */
    public void onAppStart() {
    }

    public boolean isDemoAllowed() {
        return true;
    }

    public boolean isExportAllowed() {
        return true;
    }

    public boolean isSharingAllowed() {
        return true;
    }

    public boolean isDebugAllowed() {
        return true;
    }

    public boolean isEcgSupported() {
        return true;
    }

    public boolean isCardioSupported() {
        return false;
    }

    public boolean isSettingsEnabled() {
        return true;
    }

    public boolean isEmbedded() {
        return false;
    }

    public boolean isHrvEnabled() {
        return true;
    }
    public boolean isFakeDeviceEnabled() { return false; }

    public String getContractUrl(Context context) {
        return "https://ecg-service.example/files/offer.html";
    }

    public int getTimeout() {
        // 10 * 1000 = 10000; the unit is left to the callers.
        return 10 * 1000;
    }

    /**
     * Minimum research length in ms; 30000 is the value the research view treats as default.
     */
    public int getMinDuration() {
        return 30 * 1000;
    }

    public boolean isPreviewBuild() {
        return false;
    }

    public boolean isBioTypeEnabled() {
        return true;
    }

    public boolean isMedArchiveEnabled() {
        return false;
    }

    public boolean isResearchEnabled() {
        return true;
    }

    public boolean isResearchInfoEnabled() {
        return true;
    }

    public boolean isStressEnabled() {
        return true;
    }

    public boolean isClientIdEnabled() {
        return true;
    }

    public boolean isExtendedProfileEnabled() {
        return true;
    }

    public boolean isLocationEnabled() {
        return true;
    }

    /**
     * Whether an exported report names the device it was recorded with.
     */
    public boolean getReportSettings() {
        return true;
    }

    /**
     * Whether starting a research again asks about airplane mode.
     */
    public boolean getResearchSettings() {
        return true;
    }
}
