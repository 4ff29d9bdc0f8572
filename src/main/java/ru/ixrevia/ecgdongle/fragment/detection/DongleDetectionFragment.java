/*
 * Decides what to do with the currently detected ECG device and shows connection problems in a
 * tooltip panel. Button clicks, an automatic attempt in onViewCreated or navigateTo, and the
 * permission and device-info callbacks all run the same two steps: getStartState classifies the
 * device and handleStartState acts on that class. Acting can mean starting a StartResearchTask,
 * asking for permission, opening the device, or sending a navigator message. The doneTryStart
 * flag, saved in the instance state, keeps the automatic attempt from repeating after recreation.
 * Battery and device-manager listeners are registered only between onResume and onPause.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.ResearchFragmentListener;
import ru.ixrevia.ecgdongle.status.DongleInfoPanel;
import ru.ixrevia.ecgdongle.ui.AirModePrompt;
import ru.ixrevia.ecgdongle.ui.Dismissible;
import ru.ixrevia.ecgdongle.ui.PageHost;
import ru.ixrevia.ecgdongle.model.ConnectionError;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.demo.FakeDevice;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.manager.device.DeviceListener;
import ru.ixrevia.transport.manager.device.Refreshable;

public class DongleDetectionFragment extends Fragment implements View.OnClickListener, FragmentHost, PageHost, BatteryChargingManager.PowerListener,
        DeviceListener, Dismissible, StartResearchTask.ResearchTaskHost {


    /**
     * Set once an automatic start attempt has run; written to the saved state so a recreated
     * fragment does not try again.
     */
    private boolean doneTryStart = false;

    /**
     * Permission callback: it runs the whole classification again, so a granted permission now
     * moves on to the air-mode or start branch. Any exception is logged instead of being thrown
     * into the caller.
     */
    private void onPermissionsGranted(IDevice device) {
        try {
            handleStartState(getStartState(device), device, true);
        } catch (Exception e) {
            Log.e(TAG, "doStartResearchStatus:onGotPermissions: ", e);
        }
    }

    /**
     * Callback of device.open in the NeedToGetDeviceInfo case; an error shows the no-dongle
     * tooltip, otherwise the device is passed to onDeviceFound with hardReset false.
     */
    private void onDeviceInfoResult(IDevice device, Exception error) {
        if (error != null) {
            Log.e(TAG, "onDeviceInfoResult: ", error);
            showNoDongle();
            return;
        }
        onDeviceFound(device, false);
    }

    /**
     * Results of getStartState; handleStartState has one branch for each value.
     */
    protected enum DeviceStartState {
        CanStart, NoDevice,
        AirModeRequested, Plugged, NeedPermissions, NonCompatibleDevice, NeedToGetDeviceInfo
    }

    private static final String TAG = DongleDetectionFragment.class.getSimpleName();
    protected ResearchFragmentListener router;
    boolean resumed, initialStart;
    ViewGroup rootView;
    AirModePrompt scanHelper;
    ConnectionError lastReason;
    Refreshable scanner;
    View startFakeDeviceButton;
    private View tooltipButton;
    private DongleInfoPanel tooltipHelper;
    private ViewGroup tooltipContainer;
    private Page page;
    private TextView messageText;
    private StartResearchTask researchTask;

    /**
     * initialStart comes from page.isBit32() and the page itself is stored too; onCreate reads
     * both back only when there is no saved state.
     */
    public static DongleDetectionFragment newInstance(Page page) {
        DongleDetectionFragment fragment = new DongleDetectionFragment();
        Bundle args = new Bundle();
        args.putBoolean("initialStart", page.isBit32());
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The panel is created lazily on the first long press. setReport receives lastReason before
     * hideTooltip clears it, so this order must stay.
     */
    private boolean onTooltipLongClick(View v) {
        if (tooltipHelper == null)
            tooltipHelper = new DongleInfoPanel(rootView);
        tooltipHelper.show(rootView).setReport(lastReason);
        hideTooltip();
        return true;
    }

    /**
     * Only NoDongleConnected and NoOtgSupport set new text; any other reason keeps the old text
     * but still shows the container and becomes lastReason.
     */
    private void showReason(ConnectionError reason) {
        String message = null;
        switch (reason) {
            case NoDongleConnected:
                message = rootView.getContext().getString(R.string.unableToDetecEcgDongle);
                break;
            case NoOtgSupport:
                message = rootView.getContext().getString(R.string.noOtgSupport);
                break;
        }
        if (message != null) {
            // Every "_DEVICE_" placeholder in the string resource is replaced by the configured
            // device name.
            message = message.replaceAll("_DEVICE_", PetNetConfig.instance.getDeviceName(rootView.getContext()));
            messageText.setText(message);
        }
        tooltipContainer.setVisibility(View.VISIBLE);
        lastReason = reason;
    }

    private void handleStartState(DeviceStartState startState, IDevice device, boolean showMessage) {
        // Any open info panel is closed first, whichever state follows.
        if (tooltipHelper != null)
            tooltipHelper.dismiss();
        boolean needAsk;
        switch (startState) {
            case AirModeRequested:
            case CanStart:
                hideTooltip();
                // For AirModeRequested the task asks about airplane mode first; a FakeDevice skips
                // the location dialog because showDialog becomes false.
                needAsk = startState == DeviceStartState.AirModeRequested;
                boolean showDialog = !(device instanceof FakeDevice);
                researchTask = new StartResearchTask(scanHelper, this,
                        needAsk, showDialog, new StartScanningConfig(device));
                // The reference is kept until the task calls onResearchFinished.
                researchTask.run();
                break;
            case NoDevice:
                // Every caller shown passes true, so the no-dongle tooltip always appears here.
                if (showMessage)
                    showNoDongle();
                break;
            case Plugged:
                PetNetConfig.instance.getNavigator().sendStickMessage(5, null);
                break;
            case NeedPermissions:
                // The result comes back through onPermissionsGranted, which classifies the device
                // again.
                device.requestPermission(rootView.getContext(),
                        this::onPermissionsGranted);
                break;
            case NeedToGetDeviceInfo:
                device.open(rootView.getContext(),
                        this::onDeviceInfoResult);
                break;
            case NonCompatibleDevice:
                PetNetConfig.instance.getNavigator().sendStickMessage(6, device);
                break;
        }
    }

    /**
     * The null check allows calls before onCreateView has found the view. lastReason is always
     * cleared, and onClick uses it to decide whether a tap may hide the tooltip.
     */
    protected void hideTooltip() {
        if (tooltipContainer != null)
            tooltipContainer.setVisibility(View.GONE);
        lastReason = null;
    }

    public void showNoDongle() {
        showReason(ConnectionError.NoDongleConnected);
    }


    public void stopScanner() {
        if (scanner != null)
            scanner.isReady();
    }

    public void markInitialStartHandled() {
        this.initialStart = true;
    }

    /**
     * Closes any airplane-mode dialog from the prompt helper when the device disconnects.
     */
    @Override
    public void onDeviceLost(IDevice device, boolean hardReset) {
        if (scanHelper != null)
            scanHelper.dismissDialog();

    }

    @Override
    public void onDeviceFound(IDevice device, boolean hardReset) {
    }

    @Override
    public void onResearchFinished() {
        researchTask = null;
    }

    /**
     * The host activity must implement ResearchFragmentListener, otherwise attaching fails with a
     * ClassCastException. The prompt helper survives reattachment and only gets the new context.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            router = (ResearchFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (scanHelper == null)
            scanHelper = new AirModePrompt(context);
        else scanHelper.setContext(context);
    }

    /**
     * A tap does not hide the tooltip while the reason is NoOtgSupport. The fake-device and
     * connected buttons use the same classify-then-handle path; a null device from the manager
     * becomes NoDevice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tooltipView:
                if (lastReason != ConnectionError.NoOtgSupport)
                    hideTooltip();
                break;
            case R.id.message:
                v.setVisibility(View.GONE);
                break;
            case R.id.startFakeDeviceBtn:
                IDevice fakeDevice = new FakeDevice(2);
                handleStartState(getStartState(fakeDevice), fakeDevice, true);
                break;
            case R.id.deviceConnectedBtn:
                IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(null);
                handleStartState(getStartState(device), device, true);
                break;
            case R.id.instructionsBtn:
                PetNetConfig.instance.getNavigator().showPage(new Page(23));
                break;
            case R.id.tooltipButton:
                if (lastReason != ConnectionError.NoOtgSupport) {
                    hideTooltip();
                }
                if (tooltipHelper != null) {
                    tooltipHelper.dismiss();
                }
                PetNetConfig.instance.getNavigator().showPage(new Page(24));
                break;
            case R.id.privacyPolicyLink:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are read only on first creation. After recreation page stays null, so
        // onViewCreated makes no automatic attempt.
        if (args != null && savedInstanceState == null) {
            initialStart = args.getBoolean("initialStart", false);
            page = args.getParcelable("page");
            doneTryStart = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // privacyPolicyLink and bleButton may be missing from the layout, hence the null checks.
        // The other views looked up here are used without a check.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ecg_detection, container, false);
        rootView.findViewById(R.id.deviceConnectedBtn).setOnClickListener(this);
        rootView.findViewById(R.id.instructionsBtn).setOnClickListener(this);
        View withoutPrivacy = rootView.findViewById(R.id.privacyPolicyLink);
        if (withoutPrivacy != null)
            withoutPrivacy.setOnClickListener(this);
        startFakeDeviceButton = rootView.findViewById(R.id.startFakeDeviceBtn);
        tooltipContainer = rootView.findViewById(R.id.tooltipView);
        messageText = rootView.findViewById(R.id.messageText);
        tooltipButton = rootView.findViewById(R.id.tooltipButton);
        tooltipContainer.setOnLongClickListener((v)->this.onTooltipLongClick(v));
        // Where the layout has a BLE button (API 17 and later), the BLE4 type is forced as
        // preferred and the button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View bleButton = rootView.findViewById(R.id.bleButton);
            if (bleButton != null) {
                PetNetConfig.instance.getDeviceManager().setPreferredType(DeviceType.BLE4);
                bleButton.setVisibility(View.GONE);
            }
        }
        if (PetNetConfig.instance.isFakeDeviceEnabled())
            startFakeDeviceButton.setOnClickListener(this);
        else
            startFakeDeviceButton.setVisibility(View.GONE);
        // Without USB support the NoOtgSupport reason is shown at once; onClick then keeps this
        // tooltip open when it is tapped.
        if (!PetNetConfig.instance.getDeviceManager().isAvailable(DeviceType.USB)) {
            showReason(ConnectionError.NoOtgSupport);
        }
        tooltipContainer.setOnClickListener(this);
        tooltipButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        router = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes exactly the two listeners added in onResume.
        BatteryChargingManager.getInstance().removeListener(this);
        PetNetConfig.instance.getDeviceManager().removeListener(this);
    }

    @Override
    public void onPowerChanged(boolean plugged) {
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        BatteryChargingManager.getInstance().addListener(this);
        // resumed is true only while this registration and refresh run. initialStart is reset to
        // false after every resume.
        PetNetConfig.instance.getDeviceManager().addListener(this, true);
        if (scanner != null)
            scanner.refresh();
        resumed = false;
        initialStart = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when the flag is true; onViewCreated checks containsKey before
        // reading it.
        if (doneTryStart)
            outState.putBoolean("doneTryStart", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("doneTryStart")) {
            doneTryStart = savedInstanceState.getBoolean("doneTryStart");
        }
        // The automatic attempt runs at most once, and only when the page asks for fragments to be
        // removed.
        if (!doneTryStart) {

            if (page != null && page.shouldRemoveFragments()) {
                doneTryStart = true;
                IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(null);
                handleStartState(getStartState(device), device, true);
            }
        }
    }

    /**
     * Makes the same attempt as onViewCreated but ignores doneTryStart, so it can start again.
     */
    @Override
    public void navigateTo(Page page) {
        if (page.shouldRemoveFragments()) {
            doneTryStart = true;
            IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(null);
            handleStartState(getStartState(device), device, true);
        }

    }

    @Override
    public Page getPage() {
        // Always returns the wait-for-USB page, whatever page was passed in.
        return Page.waitForUsbPage();
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.DongleDetectionFragment;
    }

    /**
     * Checks run in a fixed order. Example: for a supported device whose compatibility is unknown
     * (null), an available device gives NeedToGetDeviceInfo, while an unavailable one goes on to
     * the power check. A local device while charging gives Plugged before permissions are checked.
     * Requires rootView from onCreateView and scanHelper from onAttach.
     */
    protected DeviceStartState getStartState(IDevice device) {
        if (device == null || !device.isSupported())
            return DeviceStartState.NoDevice;
        Context context = rootView.getContext();
        AppConfig config = PetNetConfig.instance;
        Boolean isCompatible = config.isDeviceSupported(device);
        if (isCompatible == null) {
            if (device.isAvailable(context))
                return DeviceStartState.NeedToGetDeviceInfo;
        } else {
            if (!isCompatible)
                return DeviceStartState.NonCompatibleDevice;
        }
        if (!device.isLocal() || !BatteryChargingManager.getInstance().isPluggedIn()) {
            if (!device.isPermitted(rootView.getContext())) {
                return DeviceStartState.NeedPermissions;
            }
            if (scanHelper.shouldAskAirMode(device)) return DeviceStartState.AirModeRequested;

            else return DeviceStartState.CanStart;

        } else {
            return DeviceStartState.Plugged;
        }
    }

    /**
     * Always false.
     */
    @Override
    public boolean isDismissible() {
        return false;
    }

}
