/*
 * Runs the screen for an ongoing recording from an attached device. onCreate builds the model from
 * the page in the arguments and gives it to the service connection, and onViewCreated then builds
 * the presenter and attaches it to that model. Once bindResearch hands over a controller, the
 * fragment observes it and turns scanning, disconnect and stop events into hints, dialogs,
 * navigation or menu refreshes; onStop undoes the binding. One Handler runs the delayed idle-hint
 * and error-button checks, and the dialog field holds the error or reconnect dialog so later code
 * can cancel it.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;

import java.util.List;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.model.FilterListener;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.ResearchFragmentListener;
import ru.ixrevia.ecgdongle.ui.BackHandler;
import ru.ixrevia.ecgdongle.ui.Dismissible;
import ru.ixrevia.ecgdongle.ui.DeviceInfoDialog;
import ru.ixrevia.ecgdongle.ui.PageHost;
import ru.ixrevia.ecgdongle.ui.RoutableFragment;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * The observer callbacks from ObservableResearch are forwarded to onResearchEvent and
 * onResearchStateChanged, which do the actual work.
 */
public class ResearchFragment extends RoutableFragment implements FragmentHost, ResearchObserver,
        FilterListener, BackHandler, PageHost, Dismissible
{

    /**
     * Created in onCreate, and stays null when the arguments carry no page.
     */
    protected OngoingResearchModel researchModel;
    /**
     * Created in onViewCreated, so it is null until the view exists.
     */
    protected OngoingResearchView presenter;
    protected ResearchFragmentListener listener;
    /**
     * Set by bindResearch and cleared in onStop, so it is non-null only between those calls.
     */
    protected ResearchPresenter research;
    /**
     * Built in the constructor with this fragment; onCreate gives it the model.
     */
    protected final ResearchServiceConnection serviceConnection;
    /**
     * Makes onDisconnected act once per scanning run, because both a disconnect broadcast and a
     * DisconnectedWhileCommunicating stop lead there; DongleStartedScanning resets it.
     */
    private boolean disconnectHandled;
    /**
     * The device-error or reconnect dialog last shown; OK in the error dialog and cancelling the
     * reconnect dialog set it back to null.
     */
    private AlertDialog dialog;
    private Page page;

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     */
    protected final Handler handler = new Handler();

    /**
     * Bundle key under which onSaveInstanceState stores the research id.
     */
    private final String researchIdKey = "researchId";

    /**
     * Retaining the instance keeps the model and service connection across activity recreation;
     * the options menu flag lets onCreateOptionsMenu run.
     */
    public ResearchFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        serviceConnection = new ResearchServiceConnection(this);
    }

    /**
     * Posted 30 s after onStart; hint 1 is shown only if no results exist yet, the fragment is
     * resumed and no session is active.
     */
    private void startResearchIfIdle() {
        if (!researchModel.getResultsHolder().hasResults() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED &&
                !researchModel.isSessionActive())
        {
            researchModel.showHintIfNeeded(1);
        }
    }

    /**
     * Posted 10 s after the view is created; if the fragment is resumed and the session controller
     * is still missing or inactive, the send-error button appears. Example: no session bound after
     * 10 s gives the button.
     */
    private void updatePresenter() {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
        if (researchModel != null && researchModel.researchSession != null &&
                researchModel.researchSession.getController().isActive()) return;
        if (presenter != null) {
            presenter.showSendErrorButton();
        }
    }

    /**
     * Clears the field before dismissing so later code does not cancel a closed dialog, then
     * leaves this page.
     */
    private void onErrorDialogOk(DialogInterface dialogInterface, int which) {
        dialog = null;
        dialogInterface.dismiss();
        PetNetConfig.instance.getNavigator().navigateAfterFragment(this);
    }

    /**
     * Cancel listener of the reconnect dialog.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        dialog = null;
    }

    /**
     * onCreate reads the page back from the "drfb.page" key.
     */
    public static ResearchFragment newInstance(Page page, List<String> chain) {
        ResearchFragment fragment = new ResearchFragment();
        Bundle args = new Bundle();
        args.putParcelable("drfb.page", page);
        putParentRoute(args, chain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the first call after a scanning start acts: a complete research that reached its
     * minimum duration is finished, anything else leaves the page.
     */
    private void onDisconnected() {
        if (disconnectHandled) return;
        disconnectHandled = true;
        if (research.isComplete() && research.getMinDurationReached()) {
            research.finish(false);
        } else {
            PetNetConfig.instance.getNavigator().navigateAfterFragment(this);
        }
    }

    /**
     * Any earlier dialog is cancelled first, with failures ignored, so at most one of these
     * dialogs is tracked.
     */
    private void showDeviceError() {
        if (dialog != null) {
            try {dialog.cancel();} catch (Exception e) {}
            dialog = null;

        }

        // The "_DEVICE_" placeholder in the string resource is replaced with the configured device
        // name.
        String message = getSafeContext().getString(R.string.errorTalkingToDevice)
                .replaceAll("_DEVICE_", PetNetConfig.instance.getDeviceName(getSafeContext()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dlgInf, which) -> onErrorDialogOk(dlgInf, which));

        // If show throws, the failure is ignored and dialog stays null.
        try {
            dialog = builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Overridable factory; the model gets the page's scanning configuration and the shared service
     * connection.
     */
    protected OngoingResearchModel createModel(Page page) {
        return new OngoingResearchModel(this, page.startScanningConfig, serviceConnection);
    }

    protected OngoingResearchView createPresenter(ViewGroup parent, Bundle savedInstanceState) {
        // The child fragment manager is passed as a method reference, so the presenter gets it
        // only when it calls for it.
        return new OngoingResearchView(parent, researchModel, getActivity(), this::getChildFragmentManager);
    }

    void refreshOptionsMenu() {
        // Does nothing while the fragment is detached.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public boolean isModelActive() {
        return researchModel.isVirtual();
    }

    /**
     * True only when a controller is bound and reports complete.
     */
    public boolean isResearchActive() {
        return research != null && research.isComplete();
    }

    public void unregisterFromDongle() {
        PetNetConfig.instance.getNavigator().navigate(this);
    }

    public void bindResearch(ResearchController cc) {
        // onStop removes this observer again and drops the reference.
        research = cc.getController();
        research.addObserver(this);
    }

    void showDisconnectedToast() {
        Toast.makeText(getSafeContext(), R.string.deviceDisconnected, Toast.LENGTH_SHORT).show();
        PetNetConfig.instance.getNavigator().navigate(this);
    }

    /**
     * Maps each controller notification to a model, menu, dialog or navigation step; other
     * notifications are ignored.
     */
    public void onResearchEvent(ResearchPresenter research, ResearchNotification notification) {
        switch (notification) {
            case DongleStartedScanning:
                // A new run may handle its own disconnect.
                disconnectHandled = false;
                researchModel.startResearch();
                refreshOptionsMenu();
                break;
            case GotMinDuration:
                researchModel.showHintIfNeeded(2);
                refreshOptionsMenu();
                break;
            case DisconnectedBroadcast:
                onDisconnected();
                break;
            case IncompatibleDevice:
                // As onCreate does for a device refused before the page opened.
                PetNetConfig.instance.getNavigator().sendStickMessage(6, page.startScanningConfig.device);
                PetNetConfig.instance.getNavigator().showPage(Page.waitForUsbPage());
                break;
            case ResetResearch:
                refreshOptionsMenu();
                break;
            case DongleStoppedScanning:
                // The scanner's stop reason decides the reaction; reasons not listed here do
                // nothing.
                switch (research.getScanner().getStopReason()) {
                    case BadData:
                        // A paired device gets the error dialog; otherwise the page is left at
                        // once.
                        if (researchModel.isDevicePaired()) {
                            showDeviceError();
                        } else {
                            PetNetConfig.instance.getNavigator().navigateAfterFragment(this);
                        }
                        break;
                    case DisconnectedWhileCommunicating:
                        onDisconnected();
                        break;
                    case ShouldReconnectDevice:
                        showReconnectDialog();
                        break;
                }
                break;

        }
    }

    public void onResearchStateChanged(ResearchPresenter research, SessionState oldState, SessionState newState) {
        // Only the Finishing state is handled, by refreshing the menu.
        switch (newState) {
            case Finishing:
                refreshOptionsMenu();
                break;
        }
    }

    void scheduleUpdate() {
        // 10000 ms, the delay of the send-error button check.
        handler.postDelayed(this::updatePresenter, 10000);
    }

    /**
     * Falls back from the activity to the presenter's view context and then to the application
     * context, so it works while detached.
     */
    protected Context getSafeContext() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return activity;
        }
        if (null != presenter) {
            return presenter.getViewContext();
        }
        return TheApplicationEcgDongle.getAppContext();
    }

    void showReconnectDialog() {
        // The hint is marked before the paired check, so it is marked even when no dialog follows.
        researchModel.markHintShown(-1);

        Context context = getActivity();
        if (context == null) {
            context = getSafeContext();
        }
        if (!researchModel.isDevicePaired()) return;

        String message = context.getString(R.string.reconnectRequiredMessage)
                .replaceAll("_DEVICE_", PetNetConfig.instance.getDeviceName(context));

        // OK only dismisses, leaving the field set; cancelling clears it through
        // onDialogCancelled.
        dialog = new AlertDialog.Builder(context, R.style.EcgDongle_AlertDialog)
            .setTitle(R.string.reconnectRequiredTitle)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (dlgInf, arg1) -> dlgInf.dismiss())
            .setOnCancelListener(this::onDialogCancelled)
            .show();
    }

    void showTestDeviceDialog() {
        // Posted so the dialog opens after the current callback returns; it is not stored in the
        // dialog field.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSafeContext(),
                        R.style.EcgDongle_AlertDialog);
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.testDeviceAttached);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    public void pauseConnection() {
        serviceConnection.reconnectTask();
    }

    @Override
    public void onStatusChanged(ObservableResearch research, SessionState oldState, SessionState newState) {
        // Only ResearchPresenter instances register this observer through bindResearch, so the cast
        // holds for them.
        onResearchStateChanged((ResearchPresenter) research, oldState, newState);
    }

    @Override
    public void onNotification(ObservableResearch research, ResearchNotification notification) {
        onResearchEvent((ResearchPresenter) research, notification);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.StickResearchFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ResearchFragmentListener, otherwise attaching fails
            // with a ClassCastException.
            listener = (ResearchFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // A retained instance already has a model when a recreated activity attaches, so the model
        // gets the new activity.
        if (null != researchModel) {
            researchModel.setActivity(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing is refreshed only when the app enables it.
        if (TheApplicationEcgDongle.isBillingEnabled()) {
            PurchaseManager.getInstance(getActivity()).refreshBilling();
        }
        if (getArguments() != null) {
            page = getArguments().getParcelable("drfb.page");
        }
        // Without a page no model is built.
        if (page == null)
            return;

        IDevice device = page.startScanningConfig.device;

        // The fragment tag names the router, with the page tag as fallback.
        initRouter(getTag() != null ? getTag() : page.getTag());

        researchModel = createModel(page);
        serviceConnection.setModel(researchModel);
        researchModel.setActivity(getActivity());

        AppConfig c = PetNetConfig.instance;
        // Null means unknown and is allowed; only an explicit false sends message 6 and shows the
        // wait-for-USB page.
        Boolean res = c.isDeviceSupported(device);
        if (res != null && !res) {
            c.getNavigator().sendStickMessage(6, device);
            c.getNavigator().showPage(Page.waitForUsbPage());
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dongle_research, menu);
        // The settings item is removed when the configuration disables settings.
        if (!PetNetConfig.instance.isSettingsEnabled()) {
            menu.removeItem(R.id.action_settings);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_dongle_research, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a dialog that is still showing, with failures ignored.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.cancel();
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a model or session no item is handled.
        ResearchController ccc = researchModel == null ? null : researchModel.researchSession;
        if (ccc == null)
            return false;

        switch (item.getItemId()) {
            case R.id.action_info:
                ChannelState device = ccc.getCardiogram();
                // Both items return true even when no cardiogram channel exists, so the selection
                // is consumed.
                if (device != null) {
                    DeviceInfoDialog.show(getFragmentManager(), device.getDeviceInfo().getSettings());

                }
                return true;
            case R.id.action_settings:
                if (ccc.getCardiogram() != null) {
                    // Toggles the presenter's settings card.
                    presenter.setSettingsVisible(!presenter.isSettingsVisible());
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The research id is saved only when a model and its research data exist.
        OngoingResearchModel rs = researchModel;
        if (null != rs) {
            Research r = rs.getResearchData();
            if (null != r) {
                outState.putInt(researchIdKey, r.getId());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 30000 ms before the idle hint check.
        handler.postDelayed(this::startResearchIfIdle, 30000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Views are released and the service unbound before the controller is detached.
        if (null != presenter) {
            presenter.releaseViews();
        }
        serviceConnection.unbind();
        if (research != null) {
            // The observer is removed, then ResearchFragmentStopped is sent through the
            // controller, then the reference is dropped.
            research.removeObserver(this);
            research.sendNotification(ResearchNotification.ResearchFragmentStopped);
            research = null;
        }

        if (null != researchModel) {
            // The model's session is cleared too, so onOptionsItemSelected handles nothing until a
            // new session is set.
            researchModel.setSession(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses the model built in onCreate and binds it to the view lifecycle, not the fragment's.
        researchModel.bindLifecycle(getViewLifecycleOwner());
        serviceConnection.registerLifecycle();
        presenter = createPresenter((ViewGroup)view, savedInstanceState);
        researchModel.attachView(presenter);
        // Old listeners are cleared so only the current presenter's router receives messages.
        router.clearListeners();
        router.addListener(presenter.createMessageRouter(router));
        scheduleUpdate();

        // A device reporting the second vendor triggers the test-device notice.
        if (researchModel.getDevice() != null && researchModel.getDevice().isSecondVendor()) {
            showTestDeviceDialog();
        }
    }

    @Override
    public boolean canGoBack() {
        // An open settings card is closed and back is consumed; otherwise the research is
        // terminated, the cover shown and false returned.
        if (presenter.dismissSettingsCard()) {
            return true;
        }
        if (research != null) {
            research.terminate();
        }
        if (presenter != null) {
            presenter.showCover();
        }
        return false;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public void navigateTo(Page page) {

    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public void onFilterChanged(FilterSettings filterSettings) {
        // Filter changes are dropped while no controller is bound.
        if (research == null) return;
        research.setFilter(filterSettings);
    }
}
