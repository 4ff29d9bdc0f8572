/*
 * Shows the results of one finished ECG research as a stack of cards and handles sending it to the
 * cloud, paying, exporting, taking a photo and restarting the research. onCreate loads the
 * research and its cloud payment record, merging any copy kept in the arguments with the one on
 * disk, and builds the card manager from the router's route. onCreateView inflates the layout once
 * and reuses it while the instance is retained, then updateCards rebuilds the card sequence from
 * cloudResearch and sentProfile. Card callbacks are posted to the handler, and they store the
 * cloud record and profile under "srf." argument keys so onCreate can read them back after
 * recreation.
 */
package ru.ixrevia.ecgdongle.ui.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.channel.ChannelState;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.managers.ProfileRegistry;
import ru.ixrevia.common.push.PushSupport;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.fcm.FcmTokenManager;
import ru.ixrevia.ecgdongle.fragment.detection.StartResearchTask;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.UploadTarget;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.network.api.MeasurementNotifyRequest;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.ResearchFragmentListener;
import ru.ixrevia.ecgdongle.ui.AirModePrompt;
import ru.ixrevia.ecgdongle.ui.BackHandler;
import ru.ixrevia.ecgdongle.ui.DeviceInfoDialog;
import ru.ixrevia.ecgdongle.ui.Dismissible;
import ru.ixrevia.ecgdongle.ui.PageHost;
import ru.ixrevia.ecgdongle.ui.RoutableFragment;
import ru.ixrevia.ecgdongle.view.CardContainer;
import ru.ixrevia.ecgdongle.view.ResearchConsumer;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;
import ru.ixrevia.ecgdongle.view.card.ProfileCard;
import ru.ixrevia.ecgdongle.view.card.ResearchResultsCard2;
import ru.ixrevia.ecgdongle.view.card.SendResearchCard;
import ru.ixrevia.ecgdongle.view.card.SendResearchToCardioCloudCard;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCard;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.manager.location.LocationProvider;

public class ResearchResultsFragment extends RoutableFragment implements FragmentHost, PayCardioCloudResearchCard.PayListener, SendResearchCard.SendResearchCardListener, PageHost, BackHandler, Dismissible, StartResearchTask.ResearchTaskHost {

    /**
     * Route page passed by newInstance; its researchId picks the research to load, and without it
     * onCreate loads nothing.
     */
    protected Page page;
    int researchId;
    protected ViewGroup rootView;
    View progressView;
    CardContainer cardContainer;
    /**
     * Set by restartResearch; once true, onResume stops reloading the payment record and
     * rebuilding the cards.
     */
    boolean restarted;
    /**
     * Target file of a pending camera capture, kept between capturePhoto and onActivityResult for
     * request code 1002 and cleared when the camera returns OK or cancelled.
     */
    File pendingImageFile;
    CardManager cardManager;
    BottomNavigationView bottomNav;

    AirModePrompt deviceHelper;
    private ResearchStorage research;
    private Payment cloudResearch;
    private PatientInfo sentProfile;
    private ResearchFragmentListener listener;
    /**
     * True only while syncNavigationSelection changes the selection, so onNavItemSelected does not
     * open a card in response.
     */
    private boolean suppressNavigation;
    /**
     * Running research task. It is kept until onResearchFinished so that a later onAttach can
     * register its lifecycle observer again.
     */
    private StartResearchTask researchTask;
    /**
     * Bound to the looper of the thread that constructs the fragment; card callbacks, dialogs and
     * notify responses are delivered through it.
     */
    Handler handler = new Handler();

    /**
     * Because the instance is retained, fields such as rootView, cardManager and deviceHelper survive
     * a configuration change, and onCreateView reuses the inflated rootView.
     */
    public ResearchResultsFragment() {
        // Required empty public constructor
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isDismissible() {
        return true;
    }


    /**
     * Opens a camera app that writes the photo to output through a FileProvider URI; the result
     * comes back in onActivityResult with request code 1002.
     */
    private void capturePhoto(File output) {

        // Creates an Intent that will load a new activity for taking our photo.
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Verifies that the Intent will resolve to an activity
        if (takePicture.resolveActivity(getActivity().getPackageManager()) != null) {

            // Stores the path, so we have a reference to the taken photo.
            pendingImageFile = output;

            // Sets the output file for the camera Intent.
            Context context = rootView.getContext();
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app or getUriForFile throws IllegalArgumentException.
            Uri photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pendingImageFile);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // Grants the camera apps access to the output file.
            List<ResolveInfo> resInfoList = rootView.getContext().getPackageManager().queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY);
            // Every activity that can handle the capture intent gets read and write access,
            // because the app the user will pick is not known here.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Launches the camera Intent, with our request code.
            startActivityForResult(takePicture, 1002);

        } else {
            // Reached when no camera app can handle the intent; pendingImageFile is left
            // unchanged.
            Toast.makeText(getActivity(), R.string.cantMakePhoto, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls the container so the card is visible, leaving room above it. For example, with
     * density 2.0 the margin is 32 px, so a card at offset 500 scrolls the container to 468.
     */
    private void scrollToView(View card) {
        if (card == null) {
            return;
        }
        int[] location = new int[2];
        card.getLocationOnScreen(location);
        int viewY = location[1];
        cardContainer.getLocationOnScreen(location);
        int containerY = location[1];
        // The comparisons are strict, so a card whose top is exactly on the container's top edge
        // still causes a scroll.
        if (viewY > containerY && viewY + card.getHeight() < containerY + cardContainer.getHeight()) {
            return;
        }

        int yPos = offsetWithinGroup(card, cardContainer);
        card.requestFocus();
        int offset = (int) (16 * cardContainer.getResources().getDisplayMetrics().density);
        cardContainer.smoothScrollTo(0, yPos - offset);
    }

    /**
     * Adds up getTop of the view and of each ancestor below group. For example, a card with top 40
     * inside a layout with top 200 inside the container gives 240. If group is never reached, it
     * returns the sum collected up to the last View ancestor.
     */
    private int offsetWithinGroup(View view, ViewGroup group) {
        int offset = view.getTop();
        for (; ; ) {
            ViewParent parent = view.getParent();
            if (parent == group) {
                return offset;
            } else if (parent instanceof View) {
                View v = (View) parent;
                offset += v.getTop();
                view = v;
            } else {
                return offset;
            }
        }
    }

    private void reloadDeviceState() {
        deviceHelper.showAirModePrompt();
    }

    /**
     * Hides the progress view and shows a modal error dialog with one OK button.
     */
    private void showSendError() {
        hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.errorSendingData);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        // show throws BadTokenException when the activity window is already gone; the error is
        // logged and reported so the app keeps running.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("EcgDongle", e.getMessage(), e);
            CrashReporter.report(e);
        }
    }

    /**
     * Runs on the handler after a successful send. Writing into the arguments lets onCreate
     * restore the record after recreation, so getArguments must not be null, which newInstance
     * ensures.
     */
    private void applyCloudResearch(Payment cloudResearch, PatientInfo sentProfile) {
        Bundle args = getArguments();
        args.putSerializable("srf.cloudResearch", cloudResearch);
        args.putSerializable("srf.sentProfile", sentProfile);
        this.cloudResearch = cloudResearch;
        this.sentProfile = sentProfile;
        hideProgress();
        // A non-restore, animated rebuild replaces the sequence with the pay and send cards for
        // the new status.
        updateCards(cloudResearch, false, false);
        updateMenuVisibility();
    }

    public static ResearchResultsFragment newInstance(Page page, List<String> parentRoute) {
        ResearchResultsFragment researchResultsFragment = new ResearchResultsFragment();
        Bundle params = new Bundle();
        params.putParcelable("page", page);
        RoutableFragment.putParentRoute(params, parentRoute);
        researchResultsFragment.setArguments(params);
        return researchResultsFragment;
    }

    /**
     * Stores the raw JSON response of the measurement notification as the research label; nothing
     * is stored when the research failed to load.
     */
    private void onNotifyResult(AsyncRequest request, String json) {
        if (research != null) {
            research.setLabel(json);
        }
    }

    /**
     * Sync nav selection when the primary card changes. Guard against re-entry from programmatic selection.
     */
    private void syncNavigationSelection(View card) {
        // The flag is set before setSelectedItemId, because the change calls onNavItemSelected,
        // which would otherwise open the card again.
        suppressNavigation = true;
        if (card instanceof SendResearchToCardioCloudCard) {
            bottomNav.setSelectedItemId(R.id.menuToCardioCloud);
        } else if (card instanceof ExportCard) {
            bottomNav.setSelectedItemId(R.id.menuExportTo);
        }
        suppressNavigation = false;
    }

    /**
     * Remove cloud menu items that do not apply to this research.
     */
    private void updateMenuVisibility() {
        // Cloud items stay only while no cloud record exists and research is enabled, and the
        // my-doctor item also needs a doctorId in the saved patient info. Removing an id that is
        // already gone does nothing, so repeated calls are harmless.
        if (cloudResearch == null && PetNetConfig.instance.isResearchEnabled()) {
            PatientInfo patientInfo = PatientInfo.load(bottomNav.getContext());
            if (patientInfo.doctorId == null) {
                bottomNav.getMenu().removeItem(R.id.menuToMyDoctorCardioCloud);
            }
        } else {
            bottomNav.getMenu().removeItem(R.id.menuToCardioCloud);
            bottomNav.getMenu().removeItem(R.id.menuToMyDoctorCardioCloud);
        }
        // always show labels
        bottomNav.setLabelVisibilityMode(1);
    }

    /**
     * Cancels the ECG notification and starts a new research on a connected device; with no
     * device, this fragment is set as the navigator's fragment host.
     */
    void restartResearch() {
        restarted = true;
        NotificationController controller = NotificationController.getInstance(rootView.getContext());
        controller.cancelEcgNotification();
        if (!startResearchIfConnected()) {
            AppConfig app = PetNetConfig.instance;
            app.getNavigator().setFragmentHost(this);
        }
    }

    /**
     * With restore true, only a pay card is added, and only when a cloud record exists whose
     * status is not Completed, PayedGplay or DoNotNeedToPay. Otherwise the sequence is rebuilt: no
     * record gives the pay card alone, DoNotNeedToPayOMC gives the send card alone, and any other
     * status gives the bound pay card at index 1 followed by the send card. The results card is
     * updated in every case.
     */
    void updateCards(Payment cloudResearch, boolean restore, boolean immediate) {
        if (restore) {
            if (cloudResearch != null) {
                switch (cloudResearch.getStatus()) {
                    case Completed:
                    case PayedGplay:
                    case DoNotNeedToPay:
                        break;
                    default:
                        //show payment card
                        PayCardioCloudResearchCard payCard = (PayCardioCloudResearchCard) cardManager.getOrCreateCard(CardType.PayCardioCloudResearch, rootView.getContext());
                        cardContainer.addCard(payCard);
                        if (payCard != null) {
                            payCard.bindResearch(cloudResearch, sentProfile);
                        }
                        break;
                }
            }
        } else {
            // onResume passes immediate true, so rebuilding on return to the screen is not
            // animated.
            boolean animated = !immediate;
            if (cloudResearch == null) {
                cardContainer.newSequence()
                        .addCard(cardManager.getPayCardioCloudResearchCard())
                        .launch(animated);
            } else if (cloudResearch.getStatus() == Payment.PaymentStatus.DoNotNeedToPayOMC) {
                cardContainer.newSequence()
                        .addCard(cardManager.getSendResearchCard())
                        .launch(animated);
            } else {
                // The pay card must exist before the manager's getter returns it for binding.
                cardManager.getOrCreateCard(CardType.PayCardioCloudResearch, rootView.getContext());
                PayCardioCloudResearchCard payCard = cardManager.getPayCardioCloudResearchCard();
                payCard.bindResearch(cloudResearch, sentProfile);
                payCard.setPayCardiogramListener(this);
                cardContainer.newSequence()
                        .addCardAt(payCard, 1)
                        .addCard(cardManager.getSendResearchCard())
                        .launch(animated);
            }
        }
        cardManager.getResearchResults2Card().setResearch(research, cloudResearch, sentProfile);
    }

    void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Handle bottom navigation item clicks.
     */
    public boolean onNavItemSelected(MenuItem item) {
        // Returns true so the selection the code just set remains shown.
        if (suppressNavigation) return true;
        switch (item.getItemId()) {
            case R.id.menuToCardioCloud:
                showCard(CardType.SendResearchToCardioCloud);
                break;
            case R.id.menuToMyDoctorCardioCloud:
                showCloudCard(UploadTarget.CardioCloudMyDoctor);
                break;
            case R.id.menuExportTo:
                showCard(CardType.Export);
                break;
            case R.id.menuResearchAgain:
                restartResearch();
                break;
        }
        return true;
    }

    /**
     * Show the card of the given type in the card container.
     */
    public void showCard(CardType type) {
        View card = cardManager.getOrCreateCard(type, rootView.getContext());

        if (card instanceof ProfileCard) {
            ((ProfileCard) card).loadProfile();
        }
        if (card instanceof ResearchConsumer && research != null) {
            ((ResearchConsumer) card).setResearch(research);
        }
        if (card instanceof SendResearchCard) {
            SendResearchCard sendCard = (SendResearchCard) card;
            sendCard.setSendResearchCardListener(this);
            sendCard.setScrollCallback(c -> scrollToView(c));
        }
        cardContainer.newSequence().addFocusedCard(card).show();
    }

    /**
     * Returns false when the registry finds no device. researchTask is kept until
     * onResearchFinished so onAttach can re-register its observer.
     */
    protected boolean startResearchIfConnected() {
        IDevice device;
        AppConfig app = PetNetConfig.instance;
        if ((device = app.getDeviceManager().getDevice(null)) != null) {
            researchTask = new StartResearchTask(deviceHelper, this, app.getResearchSettings(), true,
                    new StartScanningConfig(device));
            researchTask.run();
            return true;
        }
        return false;
    }

    void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * The send is animated only when the send card already existed before this call. The my-doctor
     * target sends straight away, and any other target shows the card so the user can send.
     * Nothing happens when the research is not loaded.
     */
    public void showCloudCard(UploadTarget target) {
        boolean animated = true;
        if (cardManager.getSendResearchCard() == null) {
            animated = false;
        }

        cardManager.getOrCreateCard(CardType.SendResearchToCardioCloud, rootView.getContext());
        SendResearchToCardioCloudCard cloudCard = cardManager.getSendResearchCard();
        if (cloudCard != null && research != null) {
            cloudCard.setResearch(research);
            cloudCard.setSendResearchCardListener(this);

            switch (target) {
                case CardioCloudMyDoctor:
                    cloudCard.sendResearch(animated);
                    break;
                default:
                    cloudCard.loadProfile();
                    cloudCard.setSendTarget(target);
                    cloudCard.setScrollCallback(c -> scrollToView(c));
                    cardContainer.newSequence().addFocusedCard(cloudCard).show();
            }
        }
    }

    @Override
    public void onPayClick() {
        // The status is changed before the browser opens and is saved to disk, so the reload in
        // onResume sees RedirectedToSite.
        cloudResearch.setStatus(Payment.PaymentStatus.RedirectedToSite);
        startActivity(new Intent(Intent.ACTION_VIEW, cloudResearch.getPaymentUri()));
        ResearchDatabase.saveFile(getActivity(), cloudResearch);
    }

    @Override
    public void onError() {
        handler.post(() -> showSendError());
    }

    @Override
    public void onResendClick() {
        // Final statuses return early and change nothing. Any other record is deleted from disk,
        // then the fields and arguments are cleared and the send card is shown focused, with the
        // pay card after it.
        if (cloudResearch != null) {
            switch (cloudResearch.getStatus()) {
                case Completed:
                case CloudConfirmedPayedGPlay:
                case Denied:
                case DoNotNeedToPay:
                case PayedGplay:
                    return;
                default: {
                    ResearchDatabase.removeFile(rootView.getContext(), cloudResearch);
                }
            }
        }
        cloudResearch = null;
        sentProfile = null;
        getArguments().putSerializable("srf.sentProfile", null);
        getArguments().putSerializable("srf.cloudResearch", null);

        cardManager.getOrCreateCard(CardType.PayCardioCloudResearch, rootView.getContext());
        cardManager.getOrCreateCard(CardType.SendResearchToCardioCloud, rootView.getContext());

        cardContainer.newSequence()
                .addFocusedCard(cardManager.getSendResearchCard())
                .addCard(cardManager.getPayCardioCloudResearchCard())
                .show();

        // Clears the cloud record and profile shown on the results card.
        cardManager.getResearchResults2Card().setResearch(research, null, null);
    }

    @Override
    public void onResearchFinished() {
        // Clears the task, so a later onAttach no longer registers its observer.
        researchTask = null;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ResearchResultsFragment;
    }

    @Override
    public void onSuccess(Payment payment, PatientInfo profile) {
        handler.post(
                () -> {
                    applyCloudResearch(payment, profile);
                }
        );
    }

    @Override
    public void onPhotoTaken(File photoPath) {
        capturePhoto(photoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request from capturePhoto is handled here; other codes and results go to
        // the superclass.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                SendResearchToCardioCloudCard sendResearchToCardioCloudCard
                        = cardManager.getSendResearchCard();
                if (sendResearchToCardioCloudCard != null) {
                    sendResearchToCardioCloudCard.setImageFile(pendingImageFile);
                }
                pendingImageFile = null;
                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pendingImageFile = null;
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement ResearchFragmentListener; if it does not, attaching
            // fails with a ClassCastException.
            listener = (ResearchFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (TheApplicationEcgDongle.isBillingEnabled()) {
            if (PushSupport.isAvailable(context)) {
                FcmTokenManager.fetchAndSendToken(context);
            }
        }
        // deviceHelper survives because the instance is retained, so on a later attach it is
        // pointed at the new activity instead of being created again.
        if (deviceHelper == null) {
            deviceHelper = new AirModePrompt(context);
        } else {
            deviceHelper.setContext(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            page = args.getParcelable("page");
            // Without a page nothing is loaded and the billing refresh is skipped as well.
            if (page == null) {
                return;
            }
            researchId = page.researchId;
            research = (ResearchStorage) ResearchDatabase.loadResearch(researchId, getActivity
                    (), ProfileRegistry.getInstance(getActivity()));
            ResearchVerifier verifier = new ResearchVerifier(getContext(), research);
            // Verification runs on its own thread and only reports problems, so it does not delay
            // creation.
            verifier.startVerifying();
            Payment diskCloudResearch = ResearchDatabase.loadFile(getActivity(), researchId);
            // The arguments hold a record only after applyCloudResearch or onResendClick ran. A
            // stored copy is merged with the disk copy, and a null stored by onResendClick falls
            // back to the disk copy.
            if (args.containsKey("srf.cloudResearch")) {
                cloudResearch = (Payment) args.getSerializable("srf.cloudResearch");
                if (cloudResearch == null) {
                    cloudResearch = diskCloudResearch;
                } else {
                    cloudResearch.copyFrom(diskCloudResearch);
                }
                sentProfile = (PatientInfo) args.getSerializable("srf.sentProfile");
            } else {
                cloudResearch = diskCloudResearch;
            }
            // The fragment's own tag takes precedence over the page tag for the router.
            initRouter(getTag() != null ? getTag() : page.getTag());
            if (router != null) {
                // With a parent router, cardManager follows its route and listens to it. Otherwise it
                // starts at the root route "/".
                cardManager = PetNetConfig.instance.createCardManager(router.getRoute(), this::getChildFragmentManager);
                router.addListener(cardManager);
            } else {
                cardManager = PetNetConfig.instance.createCardManager(Collections.singletonList("/"), this::getChildFragmentManager);
            }
        }
        if (TheApplicationEcgDongle.isBillingEnabled()) {
            PurchaseManager.getInstance(getActivity()).refreshBilling();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_research_results, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its rootView, which must be removed from its old parent before
        // it is returned, because a view can have only one parent.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_research_results2, container, false);
            progressView = rootView.findViewById(R.id.progress);
            ResearchResultsCard2 resCard = rootView.findViewById(R.id.researchResultsCard);
            cardContainer = rootView.findViewById(R.id.cardContainerView);
            bottomNav = rootView.findViewById(R.id.bottomNavView);

            // cardManager is created in onCreate, so it has to exist before the view is created.
            cardManager.setResearchResults2Card(resCard);
            cardContainer.setHasPadding(false);
            cardContainer.setOnPrimaryViewChangedListener(this::syncNavigationSelection);
            updateMenuVisibility();
            bottomNav.setOnNavigationItemSelectedListener(this::onNavItemSelected);
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        updateCards(cloudResearch, true, false);
        // The measurement notification is sent at most once per fragment. The "srf.notified"
        // argument records it, and the check is skipped when state is being restored.
        if (savedInstanceState == null
                && getArguments() != null
                && !getArguments().containsKey("srf.notified")
                && research != null) {
            Context context = inflater.getContext();
            ChannelState channelState = research.loadConfig(context);
            PatientInfo patientInfo = PatientInfo.load(context);
            Location loc = LocationProvider.getInstance().getLastLocation();
            if (channelState != null) {
                new MeasurementNotifyRequest(context, channelState,
                        patientInfo, loc)
                        .setSuccessListener(this::onNotifyResult)
                        .setHandler(handler)
                        .start();
                // The flag is set only when a channel config was loaded, so a research without
                // config tries again next time.
                getArguments().putBoolean("srf.notified", true);
            }
        }
        if (deviceHelper.airModeStore.isAirplaneModeOn()) {
            // Posted so the air mode prompt runs after the view has been returned and attached.
            handler.post(() -> reloadDeviceState());
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (research != null) {
            if (item.getItemId() == R.id.action_info) {
                ChannelState channel = research.loadConfig(rootView.getContext());
                DeviceParams deviceParams = channel != null ? channel.getDeviceInfo().getSettings() : null;
                if (deviceParams != null) {
                    DeviceInfoDialog.show(getFragmentManager(), deviceParams);
                }
                // The info item counts as handled even when no device parameters are found and no
                // dialog is shown.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On versions below Lollipop the cards are also saved into the arguments whenever the
            // fragment pauses.
            cardManager.saveCards(getArguments());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the payment record from disk, for example after returning from the
        // payment site, and rebuilds the cards without animation.
        if (!restarted) {
            Payment payment = ResearchDatabase.loadFile(getActivity(), researchId);
            if (cloudResearch == null) {
                cloudResearch = payment;
            } else {
                cloudResearch.copyFrom(payment);
            }
            updateCards(cloudResearch, false, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cardManager.saveCards(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Cards are restored only when state is being restored and the research is loaded.
        if (savedInstanceState == null) {
            return;
        }
        if (research == null) {
            return;
        }
        // Each non-null restored card is added to the container, and the listeners on the restored
        // send and pay cards are then set to this fragment.
        for (View v : cardManager.restoreCards(savedInstanceState, getArguments(), rootView.getContext(), research)) {
            if (v != null) {
                cardContainer.addCard(v);
            }
        }
        if (cardManager.getSendResearchCard() != null) {
            cardManager.getSendResearchCard().setSendResearchCardListener(this);
        }
        if (cardManager.getPayCardioCloudResearchCard() != null) {
            cardManager.getPayCardioCloudResearchCard().setPayCardiogramListener(this);
        }
    }

    @Override
    public void onSendStarted() {
        // Rebuilds the cards for the current record and shows progress, which stays until
        // hideProgress runs from applyCloudResearch or showSendError.
        updateCards(cloudResearch, false, false);
        showProgress();
    }

    @Override
    public boolean canGoBack() {
        restartResearch();
        return true;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public void onPayInAppClick() {
        if (TheApplicationEcgDongle.isBillingEnabled()) {
            PurchaseManager.getInstance(getActivity()).payForResearch(researchId, getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (researchTask != null) {
            researchTask.registerLifecycleObserver();
        }
    }

    @Override
    public void navigateTo(Page page) {
        //Do nothing, navigation request should be ignored
    }
}
