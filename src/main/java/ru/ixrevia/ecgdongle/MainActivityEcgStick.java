/*
 * Hosts the app's page fragments and routes outside events to them: USB attach and detach intents,
 * push-notification intents, routed messages, activity results and device discovery callbacks.
 * Lifecycle callbacks start and stop shared services such as location updates, purchases, the
 * device manager and the battery listener. onStart picks the page to show from the persistent
 * store, the launch intent or home. A device found while the activity is not resumed is parked in
 * pendingDevice and replayed from onResume, and deviceHandled keeps one attached device from being
 * processed twice until handleCommand state 3 or a USB attach intent clears it.
 */
package ru.ixrevia.ecgdongle;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;

import ru.ixrevia.common.permission.PermissionManager;
import ru.ixrevia.common.playservices.PlayServicesChecker;
import ru.ixrevia.ecgdongle.fcm.EcgDongleFCMListenerService;
import ru.ixrevia.ecgdongle.fcm.FcmMessage;
import ru.ixrevia.ecgdongle.fcm.FcmTokenManager;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.manager.DeviceManager;
import ru.ixrevia.ecgdongle.manager.DialogManager;
import ru.ixrevia.ecgdongle.manager.LocationPermissions;
import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.notification2.AppNotification;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.ResearchFragmentListener;
import ru.ixrevia.ecgdongle.ui.BackHandler;
import ru.ixrevia.ecgdongle.ui.GcmMessageDialog;
import ru.ixrevia.ecgdongle.ui.PageHost;
import ru.ixrevia.ecgdongle.util.AlphaFader;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.manager.device.DeviceListener;
import ru.ixrevia.transport.manager.location.LocationHolder;
import ru.ixrevia.transport.manager.location.LocationProvider;

public class MainActivityEcgStick extends AppCompatActivity implements ResearchFragmentListener,
        BatteryChargingManager.PowerListener, DialogDismissListener, RouteListener {
    private Toolbar toolbar;
    private AlphaFader progressAnimator;
    private PageNavigator pageNavigator;
    /**
     * Created in onCreate as LocationPermissions(this, false, true) and exposed through
     * getConnectionManager; it stays null if onCreate returned early for a notification intent.
     */
    private LocationPermissions connectionManager;
    /**
     * Device seen while the activity was not resumed; a newer one overwrites it, and onResume
     * takes and clears it.
     */
    private IDevice pendingDevice;
    /**
     * Dialogs reported through onDialogDismissed are passed here, and onStop dismisses all of
     * them.
     */
    private final DialogManager dialogHolder = new DialogManager();

    /**
     * Route endpoint for "/" whose deliveries end in dispatchMessage.
     */
    private final RouteEndpoint messageRouter = new RouteEndpoint(Collections.singletonList("/"),
            MainActivityEcgStick.this::dispatchMessage);
    /**
     * Posts deferred work such as refreshDetection and onDeviceReady so it runs after the current
     * callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * True until onResume and set again at the start of onPause.
     */
    boolean paused = true;
    boolean deviceHandled;

    /**
     * Set in onSaveInstanceState and cleared in onResume, onRestoreInstanceState and onNewIntent.
     */
    private boolean stateSaved;

    /**
     * Reacts to a USB attach according to the visible page: a research page asks the user whether
     * to switch to the new dongle, and the detection page only marks its initial start as handled.
     */
    private boolean handleUsbAttach() {

        Fragment fragment = getCurrentFragment();

        if (fragment instanceof ResearchFragment) {

            showDongleConnectedDialog();
        } else if (fragment instanceof DongleDetectionFragment) {

            ((DongleDetectionFragment) fragment).markInitialStartHandled();
        }
        return false;
    }

    /**
     * Yes runs confirmDongleConnected; No cancels the dialog and leaves the running research
     * alone.
     */
    private void showDongleConnectedDialog() {

        new AlertDialog.Builder(this).setTitle(R.string.dongle_connected_title).setMessage(R.string.dongle_connected_message).setPositiveButton(android.R.string.yes, this::confirmDongleConnected).setNegativeButton(android.R.string.no, (dialogInterface, i) -> dialogInterface.cancel()).show();
    }

    /**
     * Tells onPause whether location updates may keep running: true only for a research page with
     * research active and model inactive. The model check comes first, so an active model gives
     * false even during research.
     */
    private boolean shouldKeepConnection() {

        Fragment fragment = getCurrentFragment();

        if (fragment instanceof ResearchFragment) {

            ResearchFragment researchFragment = (ResearchFragment) fragment;
            if (researchFragment.isModelActive()) {

                return false;
            } else if (researchFragment.isResearchActive()) {

                return true;
            }
        }
        return false;
    }

    /**
     * Pauses the research connection, calls onStateNotSaved so the following fragment transaction
     * is not treated as coming after state was saved, then shows the wait-for-USB page with the
     * existing fragments removed. Does nothing if the page changed while the dialog was open.
     */
    private void confirmDongleConnected(DialogInterface dialogInterface, int i) {

        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ResearchFragment) {

            ((ResearchFragment) fragment).pauseConnection();
            onStateNotSaved();
            showPage(Page.waitForUsbPage().withRemoveFragments());
        }
    }

    /**
     * Runs after request 1011 returns and stops the scanner only if the detection page is still on
     * screen.
     */
    private void refreshDetection() {

        Fragment fragment = getCurrentFragment();

        if (fragment instanceof DongleDetectionFragment) {

            ((DongleDetectionFragment) fragment).stopScanner();
        }
    }

    /**
     * Posted from onCreate so the launch intent's action extras are handled once creation has
     * finished.
     */
    private void handleIntentExtras() {

        handleActionIntent(getIntent());
    }

    private void onDeviceReady(IDevice dongle) {

        onDeviceAttached(dongle);
    }

    /**
     * Gives the message to the first fragment that is both a PageHost and a RouteListener and
     * whose tag the message matches; the break skips later matches, and a message with no match is
     * dropped.
     */
    private void dispatchMessage(RoutableMessage<? extends Parcelable> message) {

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {

            if (fragment instanceof PageHost && fragment instanceof RouteListener && message.matchesCurrentTag(fragment.getTag())) {

                ((RouteListener) fragment).deliver(message);
                break;
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {

        super.setIntent(newIntent);
    }

    /**
     * Entry point for routed messages; the endpoint passes them on to dispatchMessage.
     */
    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {

        messageRouter.deliver(message);
    }

    /**
     * Treats an intent as a push notification only if its extras hold google.message_id and a
     * String "from". It then rebuilds the FcmMessage from the extras, lets the listener service
     * process it, and fires the content intent of the notification built for it. Any intent that
     * passes both checks returns true, even if no notification or content intent results, so
     * callers stop handling it.
     */
    private boolean handleNotificationIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("google.message_id")) {

            return false;
        } else {

            Object sender = extras.get("from");
            if (!(sender instanceof String)) {

                return false;
            } else {
                FcmMessage message = FcmMessage.parse((String) sender, FcmMessage.bundleToMap(extras));
                EcgDongleFCMListenerService.handleMessage(message, this);
                AppNotification notification = EcgDongleFCMListenerService.createHandler(message, this);
                if (notification != null) {

                    PendingIntent pendingIntent = notification.createContentIntent();
                    if (pendingIntent != null) {

                        try {

                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                            Log.e("EcgDongle", "tryParseNotification: ", e);
                        }
                    }
                }

            }
            return true;
        }
    }

    /**
     * Page in the fragment container, or null before any page has been shown.
     */
    protected Fragment getCurrentFragment() {

        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public LocationPermissions getConnectionManager() {

        return connectionManager;
    }

    public List<String> getRoutes() {

        return messageRouter.getRoute();
    }

    /**
     * While the activity is resumed, sets deviceHandled and gives the device to DeviceManager only
     * if it is usable; an unusable device still counts as handled. In any other state the device
     * is parked in pendingDevice for onResume. Once deviceHandled is true, later calls are
     * ignored.
     */
    public void onDeviceAttached(IDevice dongle) {

        if (!this.deviceHandled) {

            if (this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {

                this.deviceHandled = true;
                if (dongle.isUsable(this)) {

                    DeviceManager.getInstance(this).setDevice(dongle);
                }
            } else {

                pendingDevice = dongle;
            }
        }
    }

    /**
     * State 3 re-reads the dongle's permission state, 6 and 5 show error dialogs, and any other
     * state does nothing.
     */
    public void handleCommand(int state, IDevice dongle) {

        switch (state) {

            case 3:

                // Cleared first so a permitted dongle can be taken again by onDeviceAttached
                // below.
                this.deviceHandled = false;

                switch (dongle.getPermissionState(this)) {

                    case NoDevice:

                        // no dongle connected
                        Fragment fragment = getCurrentFragment();

                        // Only the detection page can show the no-dongle state itself; any other
                        // page is left through the shared navigator.
                        if (fragment instanceof DongleDetectionFragment) {

                            ((DongleDetectionFragment) fragment).showNoDongle();
                        } else {

                            PetNetConfig.instance.getNavigator().navigate((FragmentHost) null);
                        }
                        break;

                    case HadPermission:

                        if (!this.deviceHandled) {

                            onDeviceAttached(dongle);
                        }
                        break;

                    default:

                        break;
                }
                break;
            case 6:

                // incompatible device
                new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.incompatibleDevice).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).setIcon(R.drawable.ic_warning_red_500_24dp).show();
                break;
            case 5:

                // charger has to be unplugged
                new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.unplugChargerMessage).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).setIcon(R.drawable.ic_warning_red_500_24dp).show();
                break;
        }
    }

    @Override
    public void onPowerChanged(boolean power) {
    }

    /**
     * Every page change goes through the PageNavigator made in onCreate, so it cannot be called
     * before onCreate has built it.
     */
    public void showPage(Page page) {

        this.pageNavigator.navigate(page);
    }

    @Override
    public String getRouteTag() {

        return this.messageRouter.getRouteTag();
    }

    @Override
    public void onDialogDismissed(DialogInterface dialog) {

        dialogHolder.onDialogDismissed(dialog);
    }

    /**
     * Alpha goes to 1 or 0, with duration 600 when animated and 0, so instant, otherwise.
     */
    public void setToolbarVisible(boolean visible, boolean animated) {

        progressAnimator.animateAlpha(visible ? 1f : 0, animated ? 600 : 0);
    }

    /**
     * Handles action 4 only: shows the stored FCM message in a dialog, then removes the three
     * extras. The intent may be the activity's own, so later calls with it would otherwise show
     * the dialog again.
     */
    void handleActionIntent(Intent intent) {

        if (intent.hasExtra("ecg.action") && intent.getIntExtra("ecg.action", 0) == 4) {

            String sender = intent.getStringExtra("from");
            FcmMessage message = (FcmMessage) intent.getSerializableExtra("message");
            GcmMessageDialog.show(getSupportFragmentManager(), sender, message);
            intent.removeExtra("ecg.action");
            intent.removeExtra("from");
            intent.removeExtra("message");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Sorts results by request code: 1001 to the location provider, 1003 to purchases and 1011
        // to a posted detection refresh. Any other code goes to the superclass, which passes
        // results on to fragments.
        switch (requestCode) {

            case 1001:

                LocationProvider.getInstance().onActivityResult(requestCode, resultCode, data);
                break;

            case 1003:

                PurchaseManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
                break;

            case 1011:

                handler.post(this::refreshDetection);
                break;

            default:

                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // A BackHandler page whose canGoBack returns true takes the press. Otherwise the back
        // stack is popped while it has more than one entry, and with one or none the activity
        // finishes instead of popping its last page.
        Fragment fragment = this.getCurrentFragment();
        if (fragment instanceof BackHandler) {

            BackHandler handler = (BackHandler) fragment;
            if (handler.canGoBack()) {

                return;
            }
        }

        final FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 1) {

            fm.popBackStack();
        } else {

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only on a fresh start, not when recreated from saved state; this runs before
        // super.onCreate.
        if (savedInstanceState == null) {

            StartupHelper.onActivityResumed(this);
        }

        StartupHelper.onActivityCreated(this);

        super.onCreate(savedInstanceState);

        // The shared navigator is bound to this activity before any view or page exists.
        PetNetConfig.instance.getNavigator().setActivity(this);

        this.setContentView(R.layout.activity_main_ecg_dongle);

        // opened from a push notification: handle it and close
        if (this.handleNotificationIntent(this.getIntent())) {

            // Finishing in onCreate takes the activity straight to onDestroy, so onStart and
            // onResume never see the null navigator, toolbar and connectionManager.
            finish();
            return;
        }

        this.connectionManager = new LocationPermissions(this, false, true);
        this.pageNavigator = new PageNavigator(this);

        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);

        this.progressAnimator = new AlphaFader(this.toolbar);
        // Toolbar starts fully transparent with no animation; setToolbarVisible fades it in later.
        this.progressAnimator.animateAlpha(0f, 0);

        new Handler().post(this::handleIntentExtras);

        // restore current fragment
        if (savedInstanceState != null && savedInstanceState.getBoolean("ecg.currentFragmentSet", false)) {

            getSupportFragmentManager().getFragment(savedInstanceState, "ecg.currentFragment");
        }

        FirebaseCrashlytics.getInstance().sendUnsentReports();

        // Lets PageNavigator.syncActivity react to every back-stack change, including the pops
        // made by onBackPressed.
        this.getSupportFragmentManager().addOnBackStackChangedListener(pageNavigator::syncActivity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main_activity_ecg_dongle, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // Also runs after the early finish in onCreate, so it touches only singletons and no
        // fields set later in onCreate.
        super.onDestroy();

        PurchaseManager.getInstance(this).pause();
        LocationProvider.detachActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // received from notification when activity is already running
        if (handleNotificationIntent(intent)) {

            return;
        }

        stateSaved = false;

        Page page = Page.fromIntent(intent);
        if (page != null) {

            // Only page intents go to super.onNewIntent.
            super.onNewIntent(intent);
            page.setBit8();
            this.showPage(page);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {

            handleUsbAttach();
            // Cleared after the dialog logic so the newly attached dongle can be taken by
            // onDeviceAttached again.
            deviceHandled = false;
            PetNetConfig.instance.getDeviceManager().getDevice(DeviceType.USB);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {

            PetNetConfig.instance.getNavigator().navigate((FragmentHost) null);
        } else {

            RoutableMessage<? extends Parcelable> message = RoutableMessageIntentShooter.extractMessage(intent);
            if (message != null) {

                deliver(message);
            } else {

                handleActionIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {

        paused = true;

        // keep location updates while a research runs or the configuration changes
        if (!shouldKeepConnection() && !isChangingConfigurations()) {

            LocationProvider.getInstance().stopUpdates();
        }

        // Only when the activity is really going away does the hook get onLeave, pairing with
        // onEnter from StartupHelper.onActivityCreated.
        if (isFinishing()) {

            PetNetConfig.instance.getActivityHook().onLeave(this);
        }

        super.onPause();

        PurchaseManager.getInstance(this).stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionManager.onResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
    }

    @Override
    protected void onResume() {

        stateSaved = false;

        super.onResume();

        paused = false;
        PurchaseManager.getInstance(this).onResume();

        // The field is cleared before use so a parked device is replayed at most once, and only if
        // it still has permission.
        IDevice device = pendingDevice;
        pendingDevice = null;

        if (device != null && device.isPermitted(this)) {

            // Posted because the lifecycle reports RESUMED only after onResume returns; called
            // directly, onDeviceAttached would see a non-resumed state and park the device again.
            handler.post(() -> onDeviceReady(device));
        }

        FcmTokenManager.getInstance().checkToken(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Fragment fragment = getCurrentFragment();
        // The flag saved with the fragment is what onCreate checks before looking it up by key.
        if (fragment != null) {

            getSupportFragmentManager().putFragment(outState, "ecg.currentFragment", fragment);
            outState.putBoolean("ecg.currentFragmentSet", true);
        }

        stateSaved = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onStart() {

        super.onStart();

        LocationProvider.initialize(this);

        StartupHelper.onActivityStarted(this);

        LocationHolder.refreshAsync(this);

        // Token upload and this start of location updates happen only when a store app was found
        // at start-up and the Play services check passes.
        if (TheApplicationEcgDongle.isBillingEnabled() && PlayServicesChecker.checkPlayServices(this)) {

            LocationProvider.getInstance().startUpdates();
            FcmTokenManager.fetchAndSendToken(this);
        }

        BatteryChargingManager.getInstance().addListener(this);

        // Restore persistent page
        if (PersistentPageStore.getInstance(this).contains("MainActivityEcgStick.page")) {

            this.showPage(PersistentPageStore.getInstance(this).load("MainActivityEcgStick.page"));
        }
        // If there is intent with a page - show it
        else {

            Page page = Page.fromIntent(getIntent());
            if (page != null) {

                showPage(page);
            }
            // Otherwise show the home page if there is no fragment saved
            else if (getCurrentFragment() == null) {

                pageNavigator.navigateHome();
            }
        }

        AppConfig config = PetNetConfig.instance;

        // The listener is registered before the device manager starts; onStop stops the manager.
        config.getDeviceManager().addListener(deviceListener, true);
        config.getDeviceManager().start();
    }

    /**
     * Every found device goes through onDeviceAttached, so the resumed check and the once-only
     * rule apply; lost devices are ignored here.
     */
    private final DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onDeviceFound(IDevice device, boolean analyze) {

            onDeviceAttached(device);
        }

        @Override
        public void onDeviceLost(IDevice device, boolean analyze) {
        }
    };

    @Override
    protected void onStop() {

        // Undoes onStart: open dialogs are dismissed, device discovery stops and the battery
        // listener is removed before super.onStop.
        dialogHolder.dismissAll();

        PetNetConfig.instance.getDeviceManager().stop();

        BatteryChargingManager.getInstance().removeListener(this);

        super.onStop();
    }
}
