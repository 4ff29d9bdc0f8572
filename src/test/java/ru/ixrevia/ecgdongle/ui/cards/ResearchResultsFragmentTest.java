/*
 * Robolectric tests for the results page of a finished research. Each test starts from the
 * notification shown for a stored recording: it reads the notification's content intent, starts
 * the main activity with it and finds the page by its fragment tag. The tests then drive the
 * bottom-navigation send card, the payment card that appears after an upload, and the rebuilding
 * of the page from saved state. Outcomes are checked on the local API server (recorded
 * measurements, uploads and calls) and in ResearchDatabase. Asynchronous work is awaited with
 * MainLooper.waitFor, or by sleeping and then idling the main looper. find() and text() are view
 * helpers shared by the tests.
 */
package ru.ixrevia.ecgdongle.ui.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import ru.ixrevia.apistub.ApiServerRule;
import ru.ixrevia.apistub.ApiServerStandIn;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.FileProviderRoots;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.StoreInstalledApplication;
import ru.ixrevia.ecgdongle.StoredResearch;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.ecgdongle.ui.DeviceInfoDialog;
import ru.ixrevia.ecgdongle.view.DateInputView;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;
import ru.ixrevia.ecgdongle.view.card.SendResearchPetNetCard;
import ru.ixrevia.petnet.R;
import ru.ixrevia.ecgdongle.MainLooper;

/**
 * J7 results page reached from the research-complete notification, J8 send to the vet, J9 the
 * payment state after a send; the API server is the stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreInstalledApplication.class)
public class ResearchResultsFragmentTest {
    /**
     * Gives each test its own server, read through api.server() in setUp.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    private ApiServerStandIn server;
    private Context context;
    private ResearchStorage research;
    private MainActivityEcgStick activity;
    private ResearchResultsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Reset before the research record is made, as ErrorReportWriterTest also does around its
        // test.
        FileProviderRoots.forget();
        server = api.server();
        context = RuntimeEnvironment.getApplication();
        research = StoredResearch.record(context, 3_000);
    }

    /** Taps the research-complete notification the service shows when a recording finishes. */
    private void openResultsFromNotification() throws Exception {
        // The notification read back below is the one with id 2.
        NotificationController.getInstance(context).showScanNotification(research, null);
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        // The saved intent is what the activity gets when the user taps the notification, so
        // building the activity with it follows the same route.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MainActivityEcgStick.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is found by its tag, not by the container id.
        fragment = (ResearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("SEND_STICK_RESEARCH");
        assertNotNull("results page not shown", fragment);
    }

    @Test
    public void resultsPageShowsTheResearchAndNotifiesTheMeasurementOnce() throws Exception {
        openResultsFromNotification();
        View root = fragment.getView();
        TextView duration = root.findViewById(R.id.durationView);
        String expected = context.getString(R.string.durationAt, research.getFormattedDuration(context.getResources()));
        // Waits for both the duration text and the one measurement the page sends to the server,
        // since both arrive asynchronously.
        MainLooper.waitFor(() -> expected.contentEquals(duration.getText()) && server.measurements().size() == 1);
        assertEquals(context.getString(R.string.demoResearch),
                ((TextView) root.findViewById(R.id.titleView)).getText().toString());

        Menu nav = ((BottomNavigationView) root.findViewById(R.id.bottomNavView)).getMenu();
        assertNotNull(nav.findItem(R.id.menuToCardioCloud));
        assertNotNull(nav.findItem(R.id.menuExportTo));
        assertNotNull(nav.findItem(R.id.menuResearchAgain));
        assertNull("no doctor in the profile", nav.findItem(R.id.menuToMyDoctorCardioCloud));

        // The device info menu opens the device dialog of the research's device.
        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idle();
        boolean dialogShown = false;
        // The dialog is searched among all fragments of the page's parent manager, because it is
        // not in the container.
        for (Fragment f : fragment.getParentFragmentManager().getFragments()) {
            dialogShown |= f instanceof DeviceInfoDialog;
        }
        assertTrue("device info dialog", dialogShown);

        // Shown again (a new view), the measurement is not notified a second time.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any second measurement call time to reach the server before the count is
        // checked to still be 1.
        Thread.sleep(300);
        assertEquals(1, server.measurements().size());
    }

    /** Opens the send card from the bottom navigation and fills the pet form as a user does. */
    private SendResearchPetNetCard openFilledSendCard() throws Exception {
        openResultsFromNotification();
        // The bottom navigation gives each item's view the item's id, so clicking that view
        // selects the item.
        fragment.getView().findViewById(R.id.menuToCardioCloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // find() returns only a shown card, so a card that is present but hidden does not count.
        SendResearchPetNetCard card = find(fragment.getView(), SendResearchPetNetCard.class);
        assertNotNull("send card", card);
        text(card, R.id.nameView, "Rex");
        text(card, R.id.ownerSurnameView, "Ivanov");
        text(card, R.id.weightView, "12");
        text(card, R.id.emailView, "owner@mail.test");
        ((DateInputView) card.findViewById(R.id.birthDateInput)).onDateSet(null, 2020, 4, 1);
        card.findViewById(R.id.agreeToOfferCheckbox).performClick();
        return card;
    }

    @Test
    public void sendToVetUploadsTheRecordWithProfilePromocodeAndPhoto() throws Exception {
        // The server knows the dashed form, and the user types 16 bare digits below; the header
        // check expects the dashed form to arrive.
        server.addPromocode("1234-5678-1234-5678");
        // A camera is installed: the photo link asks it for a picture into the research folder.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.camera", "com.camera.Take"));
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.camera", "com.camera.Take"), capture);

        SendResearchPetNetCard card = openFilledSendCard();
        text(card, R.id.promocodeView, "1234567812345678");
        card.findViewById(R.id.addImageText).performClick();
        // Other activities may have been started for a result before the capture request; the loop
        // skips them until it reaches the capture intent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        // EXTRA_OUTPUT carries the location the camera is asked to write the picture to.
        assertNotNull(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes the picture itself: five bytes into image.jpg in the research directory,
        // the length checked on the upload below.
        File photo = new File(research.getDirectory(context), "image.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // Reports the capture as done with request code 1002 and no data, since the output
        // location was already given in the request.
        fragment.onActivityResult(1002, Activity.RESULT_OK, null);

        card.findViewById(R.id.doSendResearchBtn).performClick();
        // A saved payment record for the research number marks the send as finished.
        MainLooper.waitFor(() -> ResearchDatabase.loadFile(context, research.getNumber()) != null);

        ApiServerStandIn.Upload upload = server.uploads().get(0);
        JSONObject personal = upload.header.getJSONObject("personal");
        assertEquals("Rex", personal.getString("name"));
        assertEquals("Ivanov", personal.getString("owner"));
        assertEquals("owner@mail.test", personal.getString("email"));
        // The typed "12" arrives as the number 12.0.
        assertEquals(12.0, personal.getDouble("weight"), 0);
        assertEquals("1234-5678-1234-5678", upload.header.getString("promocode"));
        assertTrue(upload.header.getBoolean("demo"));
        File record = new File(research.getEvents().get(0).getFilePath());
        // The recording file is uploaded under its own name at its full length, and the photo with
        // the five bytes written above.
        assertEquals(record.length(), upload.files.get(record.getName()).length);
        assertEquals(5, upload.files.get("image.jpg").length);

        // The known promocode makes the analysis free: saved and shown as paid.
        Payment saved = ResearchDatabase.loadFile(context, research.getNumber());
        assertEquals(Payment.PaymentStatus.DoNotNeedToPay, saved.getStatus());
        // The saved payment is tied to the upload through the server's request id.
        assertEquals(upload.requestId, saved.getRequestId());
    }

    @Test
    public void unpaidResearchOffersPaymentOnSiteInAppAndResend() throws Exception {
        // The store's billing service is there (the stand-in): it owns nothing.
        BillingServiceStandIn store = new BillingServiceStandIn(context);
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Binding with the BIND intent hands the app this service object, so billing calls reach
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);

        SendResearchPetNetCard card = openFilledSendCard();
        card.findViewById(R.id.doSendResearchBtn).performClick();
        // Without a promocode the upload leaves the research unpaid, so the payment card and a
        // saved payment record are awaited together.
        MainLooper.waitFor(() -> find(fragment.getView(), PayCardioCloudResearchCard.class) != null
                && ResearchDatabase.loadFile(context, research.getNumber()) != null);
        PayCardioCloudResearchCard pay = find(fragment.getView(), PayCardioCloudResearchCard.class);
        String requestId = server.uploads().get(0).requestId;
        assertEquals(context.getString(R.string.payForResearch),
                ((TextView) pay.findViewById(R.id.titleView)).getText().toString());
        // The card shows the server's request id as the research id.
        assertEquals(requestId, ((TextView) pay.findViewById(R.id.researchIdView)).getText().toString());
        // In-app: the store's buy screen opens for the server's item; its answer carries a
        // signature that is not the app's key, so nothing counts as paid and the server is not told.
        MainLooper.waitFor(() -> pay.findViewById(R.id.payInApp).getVisibility() == View.VISIBLE);
        pay.findViewById(R.id.payInApp).performClick();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest().intentSender);
        assertEquals(1003, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        String purchase = "{\"productId\":\"ecg_analyze_10mins\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\","
                + "\"researchId\":" + research.getNumber() + ",\"requestId\":\"" + requestId + "\"}";
        // A fresh 1024-bit RSA pair signs the purchase JSON with SHA1withRSA, so the signature is
        // well formed.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(purchase.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The store will list token t1 as owned, with the same data and signature.
        store.own("t1", purchase, signature);
        // Feeds the buy screen's answer back as the activity result with response code 0, then
        // refreshBilling asks the store again, so both the result path and the owned-items path
        // meet the same signature.
        PurchaseManager.getInstance(activity).onActivityResult(1003, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
        PurchaseManager.getInstance(activity).refreshBilling();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.calls().contains("payment_notify"));
        // An item still owned after the refresh was never consumed.
        assertTrue("not consumed", store.isOwned("t1"));
        assertEquals(Payment.PaymentStatus.NotPayed,
                ResearchDatabase.loadFile(context, research.getNumber()).getStatus());

        // Pay on the site: the server's payment page opens and the state is kept.
        pay.findViewById(R.id.payBtn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The payment URL is the server's base URL, then "pay/", then the request id.
        assertEquals(server.baseUrl() + "pay/" + requestId, browser.getDataString());
        assertEquals(Payment.PaymentStatus.RedirectedToSite,
                ResearchDatabase.loadFile(context, research.getNumber()).getStatus());

        // Resend drops the unpaid request and offers the send card again.
        pay.findViewById(R.id.resendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The resend deletes the payment record, so loadFile returns null.
        assertNull(ResearchDatabase.loadFile(context, research.getNumber()));
        // The send card opened earlier is the one shown again.
        assertEquals(View.VISIBLE, card.findViewById(R.id.doSendResearchBtn).getVisibility());
    }

    @Test
    public void resultsPageComesBackAfterAResendOnceTheAppWasEnded() throws Exception {
        // No billing service is registered here, since this test only sends and resends.
        SendResearchPetNetCard card = openFilledSendCard();
        card.findViewById(R.id.doSendResearchBtn).performClick();
        MainLooper.waitFor(() -> find(fragment.getView(), PayCardioCloudResearchCard.class) != null);
        find(fragment.getView(), PayCardioCloudResearchCard.class).findViewById(R.id.resendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The system ends the app in the background; back, the page is rebuilt from its saved state.
        Bundle saved = new Bundle();
        // Saving through the instrumentation and building a new activity with the same intent and
        // bundle is how the test plays the app ending in the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        activity = Robolectric.buildActivity(MainActivityEcgStick.class, activity.getIntent()).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The resend happened before saving, so the rebuilt page must show the send card, not the
        // payment card.
        fragment = (ResearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("SEND_STICK_RESEARCH");
        assertNotNull(find(fragment.getView(), SendResearchPetNetCard.class));
    }

    /**
     * layoutId names the TextInputLayout; the value goes into the EditText inside it.
     */
    static void text(View parent, int layoutId, String value) {
        ((TextInputLayout) parent.findViewById(layoutId)).getEditText().setText(value);
    }

    /**
     * Depth-first, parent before children: returns the first view of the type that is shown, or
     * null if there is none; a matching view that is not shown still has its children searched.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
