/*
 * Card that collects a patient profile, a promo code and consent, then uploads the current
 * research with an optional photo and the last known location. The send button runs trySend, which
 * validates the input and calls send. send saves the profile and research locally, tells the
 * listener, and starts an UploadRequest whose results go to onSendSuccess or onSendError.
 * setResearch and a listener are needed before sending, since send, createImageFile and the
 * success path use both. In verbose builds a failure reveals two report buttons that carry the
 * exception as their tag.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;

import app.channel.ChannelState;
import app.mask.MaskWatcher;
import ru.rentavex.view.LinkTouchListener;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.ecgdongle.AppConfig;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.fcm.FcmTokenManager;
import ru.ixrevia.ecgdongle.model.Posture;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.ShareTarget;
import ru.ixrevia.ecgdongle.model.UploadTarget;
import ru.ixrevia.ecgdongle.network.api.UploadRequest;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;
import ru.ixrevia.ecgdongle.util.ErrorReportWriter;
import ru.ixrevia.ecgdongle.view.ProfileFormView;
import ru.ixrevia.ecgdongle.view.ResearchConsumer;
import ru.ixrevia.ecgdongle.view.SelectProcessingCenterView;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.ViewHelper;
import ru.ixrevia.ecgdongle.view.model.ExportAction;
import ru.ixrevia.ecgdongle.view.model.ProfileField;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.manager.location.LocationProvider;

public class SendResearchToCardioCloudCard extends CardView implements
        View.OnClickListener,
        StatefulView, SendResearchCard, ResearchConsumer, ProfileCard {

    protected TextView addImageLabel;
    protected CheckBox agreeCheckBox;
    protected CheckBox medArchiveCheckBox;
    protected View complainButton;
    protected Button complainSecondButton;
    protected TextView titleView;
    protected Button sendButton;
    protected ProfileFormView form;
    protected SelectProcessingCenterView processingCenterView;
    protected TextInputLayout promocodeLayout;
    /**
     * Set by setResearch; send, createImageFile and onSendSuccess all dereference it.
     */
    Research research;
    /**
     * Optional photo path from setImageFile; send drops it when no file exists at that path.
     */
    File imageFile;
    /**
     * While null, onClick ignores every click, including the send button.
     */
    SendResearchCardListener listener;
    /**
     * Created on the constructing thread; passed to UploadRequest and used to post the error
     * display.
     */
    Handler handler = new Handler();
    private ProfileCallback profileCallback;
    /**
     * Set only by the age dialog's OK button and never reset here, so one confirmation lets every
     * later send on this card pass the age check.
     */
    private boolean ageVerified = false;
    private ScrollCallback scrollCallback;

    public SendResearchToCardioCloudCard(Context context) {
        this(context, null);
    }

    /**
     * Tags both report buttons with the exception so onClick can include it in the report.
     */
    private void showNetworkError(Exception exception) {
        if (AppConfig.verbose) {
            complainButton.setTag(exception);
            complainButton.setVisibility(VISIBLE);

            complainSecondButton.setTag(exception);
            complainSecondButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Only records the confirmation; the user has to press send again, because trySend already
     * returned.
     */
    private void onAgeConfirmed(DialogInterface dialogInterface, int i) {
        ageVerified = true;
    }

    /**
     * Copies the research number into the payment through setRetries before storing the payment.
     * It then attaches the returned client id to the profile and drops empty fields before handing
     * both to the listener.
     */
    private void onSendSuccess(AsyncRequest request, Pair<Payment, PatientInfo> result) {
        Payment payment = result.first;
        PatientInfo patientInfo = result.second;

        FcmTokenManager.getInstance().markSent(getContext());
        payment.setRetries(research.getNumber());
        ResearchDatabase.saveFile(getContext(), payment);

        patientInfo.clientId = payment.getClientId();
        patientInfo.clearEmptyFields(getContext());
        listener.onSuccess(payment, patientInfo);
    }

    /**
     * LinkTouchListener lets taps reach the spans inside the checkbox text. The contract span
     * opens the configured URL in a viewer, and the archive span shows an info dialog.
     */
    private void setupLinks() {
        ClickableSpan contractOfferSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ViewHelper.hideKeyboard(view);
                Uri uri = Uri.parse(PetNetConfig.instance.getContractUrl(getContext()));
                Intent js = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(js);
            }
        };

        agreeCheckBox.setText(ViewHelper.linkedText(getContext(), R.string.agreeToContractOffer,
                contractOfferSpan));
        agreeCheckBox.setOnTouchListener(new LinkTouchListener());

        ClickableSpan medArchiveSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ViewHelper.hideKeyboard(view);
                ViewHelper.showInfoDialog(ShareTarget.SendToMedArchive, getContext());
            }
        };

        medArchiveCheckBox.setText(ViewHelper.linkedText(getContext(), R.string.sendToMedArchive,
                medArchiveSpan));
        medArchiveCheckBox.setOnTouchListener(new LinkTouchListener());
    }

    private void scrollToFailedView() {
        if (scrollCallback != null) {
            View topmostFailedView = form.getTopmostFailedView();
            scrollCallback.scrollTo(topmostFailedView);
        }
    }

    /**
     * Returns only a path and creates nothing. It picks the first free name, so if image.jpg and
     * image1.jpg exist it returns image2.jpg.
     */
    private File createImageFile() throws IOException {
        File dir = new File(research.getDirectory(getContext()));
        File imageFile = new File(dir, "image.jpg");
        for (int i = 1; imageFile.exists(); i++) {
            imageFile = new File(dir, String.format(Locale.US, "image%d.jpg", i));
        }
        return imageFile;
    }

    /**
     * The research is given the profile and saved before the upload starts, so the local copy
     * holds the profile even if the upload fails.
     */
    private void send(PatientInfo profile) {
        Context context = getContext();
        profile.locale = context.getResources().getConfiguration().locale;
        profile.save(context);
        profile.pushToken = FcmTokenManager.getInstance().getToken(context);

        research.setProfile(profile.toMeasurement());
        ResearchDatabase.saveResearch(research, context);

        LocationProvider locationProvider = LocationProvider.getInstance();
        Location location = locationProvider.getLastLocation();
        // Clears a path whose file was never written, for example when no photo was saved, so the
        // upload goes without an image.
        if (this.imageFile != null && !imageFile.exists()) {
            this.imageFile = null;
        }

        listener.onSendStarted();
        new UploadRequest(context, research, profile, imageFile, location)
                .setSuccessListener((request, result) -> onSendSuccess(request, result))
                .setErrorListener((request, error) -> onSendError(request, error))
                .setHandler(handler)
                .start();
    }

    /**
     * The listener is told at once, while the report buttons are shown through the handler.
     */
    private void onSendError(AsyncRequest request, Exception e) {
        Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        listener.onError();

        handler.post(() -> showNetworkError(e));
    }

    /**
     * The form mode is set before loadProfile fills the form. The MaskWatcher pattern of four
     * groups of four digits matches the format that isPromocodeValid accepts.
     */
    private void initViews() {
        inflate(getContext(), R.layout.c_send_research_to_cardio_cloud, this);
        setCardElevation(2.0f);

        addImageLabel = findViewById(R.id.addImageText);
        titleView = findViewById(R.id.titleView);
        sendButton = findViewById(R.id.doSendResearchBtn);
        form = findViewById(R.id.formView);
        agreeCheckBox = findViewById(R.id.agreeToOfferCheckbox);
        medArchiveCheckBox = findViewById(R.id.sendToMedArchive);
        complainButton = findViewById(R.id.complainNetworkButton);
        complainSecondButton = findViewById(R.id.complainNetworkButton2);
        processingCenterView = findViewById(R.id.selectProcessingCenterView);
        promocodeLayout = findViewById(R.id.promocodeView);

        form.setMode(ExportAction.SendToDoctor);
        loadProfile();

        addImageLabel.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        complainButton.setOnClickListener(this);
        complainSecondButton.setOnClickListener(this);
        setCardBackgroundColor(getResources().getColor(R.color.bgWhite));
        setupLinks();
        agreeCheckBox.setOnClickListener(this);

        medArchiveCheckBox.setOnClickListener(this);
        medArchiveCheckBox.setVisibility(PetNetConfig.instance.isMedArchiveEnabled() ? View.VISIBLE : View.GONE);
        form.getInputWatcher().watch(promocodeLayout);
        promocodeLayout.getEditText().addTextChangedListener(new MaskWatcher("####-####-####-####"));

        // Tinted share icon shown at the end of the second report button.
        VectorDrawableCompat icon = VectorDrawableCompat.create(
                getResources(), R.drawable.ic_share_black_24dp, null);
        icon.setTint(getResources().getColor(R.color.accentColor));
        icon.setTintMode(PorterDuff.Mode.SRC_IN);

        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        complainSecondButton.setCompoundDrawables(null, null, icon, null);
    }

    /**
     * Always shows the done mark at the start and the camera at the end; setImageFile calls this
     * whatever file it is given.
     */
    public void updateImageIcons() {
        Drawable doneIcon = getResources().getDrawable(R.drawable.ic_done_accent);
        doneIcon.setBounds(0, 0, doneIcon.getIntrinsicWidth(), doneIcon.getIntrinsicHeight());

        Drawable cameraIcon = getResources().getDrawable(R.drawable.ic_photo_camera);
        cameraIcon.setBounds(0, 0, cameraIcon.getIntrinsicWidth(), cameraIcon.getIntrinsicHeight());

        addImageLabel.setCompoundDrawables(doneIcon, null, cameraIcon, null);
    }

    /**
     * Each failed check returns without sending, in this order: form and promo, age, then consent.
     * A null profile means validation failed, so the view scrolls to the topmost failing field.
     * Consent is required only while the checkbox is visible.
     */
    void trySend() {
        PatientInfo profile = getProfile(true);
        if (profile == null) {
            scrollToFailedView();
            return;
        }

        if (!verifyAge(profile)) {
            return;
        }

        if (agreeCheckBox.getVisibility() == View.VISIBLE && !agreeCheckBox.isChecked()) {
            Toast.makeText(getContext(), R.string.shouldAgreeToContractOffer, Toast.LENGTH_SHORT).show();
            return;
        }

        // Rebuilt on every attempt, so unticking the archive box between attempts removes
        // MedArchive.
        profile.uploadTargets = EnumSet.noneOf(UploadTarget.class);
        if (medArchiveCheckBox.isChecked()) {
            profile.uploadTargets.add(UploadTarget.MedArchive);
        }

        profile.country = processingCenterView.getSelectedCenter();

        if (profileCallback != null) {
            profileCallback.onProfileChosen(profile);
        }

        send(profile);
    }

    /**
     * Skips the age and consent checks. With checkedProfile true it uses the form only if the form
     * and promo validate silently (fromUser false), and otherwise falls back to the stored
     * profile.
     */
    public void sendResearch(boolean checkedProfile) {
        PatientInfo checked = checkedProfile ? getProfile(false) : null;
        PatientInfo profile = checked == null ? PatientInfo.load(getContext()) : checked;

        if (profile.posture == null) {
            profile.posture = Posture.Sit; // default if not set
        }
        send(profile);
    }

    /**
     * Scrolls to the Age field and opens a dialog that cannot be cancelled; false aborts this
     * attempt, whatever the user then chooses.
     */
    protected boolean verifyAge(PatientInfo profile) {
        if (requiresAgeCheck(profile) && !ageVerified) {
            if (scrollCallback != null) {
                scrollCallback.scrollTo(form.getFieldView(ProfileField.Age));
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.ask_verify_age)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onAgeConfirmed(dialogInterface, i))
                    .show();
            return false;
        }
        return true;
    }

    /**
     * A missing archive key counts as true, so the box shows whenever the config enables it,
     * unless a saved state recorded it as hidden. The promo is replaced only when its key was
     * saved.
     */
    @Override
    public void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        form.restoreState(bundle);

        boolean showMedArchive = PetNetConfig.instance.isMedArchiveEnabled() && bundle.getBoolean("src.sendToMedArchive", true);
        medArchiveCheckBox.setVisibility(showMedArchive ? View.VISIBLE : View.GONE);

        if (bundle.containsKey("src.promo")) {
            String promo = bundle.getString("src.promo");
            promocodeLayout.getEditText().setText(promo);
        }
    }

    /**
     * The age field is cleared for profiles that need the age check. A stored promo is written
     * only when it is non-null, so an existing entry is otherwise kept.
     */
    @Override
    public void loadProfile() {
        PatientInfo patientInfo = PatientInfo.load(getContext());
        form.setProfile(patientInfo);
        if (requiresAgeCheck(patientInfo)) {
            form.clearAge();
        }
        if (patientInfo.promo != null) {
            promocodeLayout.getEditText().setText(patientInfo.promo);
        }
    }

    /**
     * The keyboard is hidden before any action.
     */
    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        ViewHelper.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.addImageText: {
                File imageFile = null;
                try {
                    // An IOException is only printed, and the listener is not called.
                    imageFile = createImageFile();

                    listener.onPhotoTaken(imageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.complainNetworkButton: {
                Object tag = complainButton.getTag();
                // Without a tagged exception a generic one is reported. The profile JSON stays
                // null if reading the form or converting it throws, and the report includes 500
                // log lines.
                Exception exception = tag instanceof Exception ? (Exception) tag :
                        new Exception("user reported error");
                String profileJson = null;
                try {
                    profileJson = form.getProfile().toJson();
                } catch (Exception e) {
                    Log.e("EcgDongle", "getCheckedProfile: ", e);
                }

                CrashReporter.reportWithLog(exception, profileJson, 500);
                complainButton.setVisibility(GONE);
                Toast.makeText(getContext(), "sent", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.complainNetworkButton2: {
                Object tag = complainSecondButton.getTag();
                ErrorReportWriter writer = new ErrorReportWriter(getContext());
                if (tag instanceof Exception) {
                    writer.setException((Exception) tag);
                }
                writer.setLogLines(500);
                writer.writeReport();
                complainSecondButton.setVisibility(GONE);
                Toast.makeText(getContext(), "sent", Toast.LENGTH_SHORT).show();
                break;
            }
            // Both report buttons are hidden after the send attempt; a later error shows them
            // again through onSendError.
            case R.id.doSendResearchBtn:
                trySend();
                complainButton.setVisibility(GONE);
                complainSecondButton.setVisibility(GONE);
                break;
        }
    }

    /**
     * Uses the same keys that restoreState reads; it saves the archive box's visibility, not its
     * checked state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        form.saveState(outState);
        outState.putString("src.promo", promocodeLayout.getEditText().getText().toString());
        outState.putBoolean("src.sendToMedArchive",
                medArchiveCheckBox.getVisibility() == View.VISIBLE);
    }

    /**
     * An empty code is valid; otherwise it must match the whole pattern. For example,
     * 1234-5678-9012-3456 passes and 1234-5678 fails. The error text is shown only when fromUser
     * is true.
     */
    boolean isPromocodeValid(boolean fromUser) {
        String promo = promocodeLayout.getEditText().getText().toString();

        if (promo.length() == 0) {
            return true;
        }

        if (promo.matches("^\\d{4}-\\d{4}-\\d{4}-\\d{4}$")) {
            return true;
        }

        if (fromUser) {
            promocodeLayout.setError(getContext().getString(R.string.shouldEnterPromocode));
        }

        return false;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
        updateImageIcons();
    }

    /**
     * Works like loadProfile but uses the given profile instead of the stored one.
     */
    @Override
    public void setProfile(PatientInfo patientInfo) {
        form.setProfile(patientInfo);
        if (requiresAgeCheck(patientInfo)) {
            form.clearAge();
        }

        if (patientInfo.promo != null) {
            promocodeLayout.getEditText().setText(patientInfo.promo);
        }
    }

    @Override
    public void setProfileCallback(ProfileCallback profileCallback) {
        this.profileCallback = profileCallback;
    }

    /**
     * When the channel config loads in a discarded state, the comment field is prefilled with the
     * demo text.
     */
    @Override
    public void setResearch(Research research) {
        this.research = research;
        final ChannelState state = research.loadConfig(this.getContext());

        if (state != null && state.isDiscarded()) {
            form.setComment(getResources().getString(R.string.demoResearch));
        }
    }

    @Override
    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public void setSendResearchCardListener(SendResearchCardListener listener) {
        this.listener = listener;
    }

    /**
     * MedArchive ticks the box and hides it so the user cannot untick it, and trySend then adds
     * that target. CardioCloud unticks the box and shows it only if the config enables it. Other
     * values leave the card unchanged.
     */
    public void setSendTarget(UploadTarget action) {
        switch (action) {
            case MedArchive:
                medArchiveCheckBox.setChecked(true);
                medArchiveCheckBox.setVisibility(View.GONE);
                titleView.setText(R.string.sendToDoctorAndMedArchive);
                break;
            case CardioCloud:
                medArchiveCheckBox.setVisibility(PetNetConfig.instance.isMedArchiveEnabled() ? View.VISIBLE : View.GONE);
                medArchiveCheckBox.setChecked(false);
                titleView.setText(R.string.sendToDoctorLong);
                break;
        }
    }

    /**
     * The && short-circuits: when the form is invalid the promo is not checked, so its error is
     * not shown yet. An empty promo is stored as null.
     */
    public PatientInfo getProfile(boolean fromUser) {
        boolean valid =
                form.isValid(fromUser) &&
                        isPromocodeValid(fromUser);
        if (!valid) {
            return null;
        }

        PatientInfo profile = form.getProfile();
        String promo = promocodeLayout.getEditText().getText().toString();
        profile.promo = promo.length() == 0 ? null : promo;
        return profile;
    }

    /**
     * The base rule checks child profiles; subclasses may override it.
     */
    protected boolean requiresAgeCheck(PatientInfo patientInfo) {
        return patientInfo.isChild();
    }

    public SendResearchToCardioCloudCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs here, so the views exist before a subclass constructor body uses them.
     * initViews also calls loadProfile, which calls requiresAgeCheck before that body runs, so an
     * override must not depend on subclass fields.
     */
    public SendResearchToCardioCloudCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUseCompatPadding(true);
        initViews();
    }
}
