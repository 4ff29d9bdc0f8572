/*
 * Runs the upload and measurement-notify requests against the local API server that ApiServerRule
 * provides, then checks what the server received and what the app parsed from its reply. setUp
 * stores a fresh research through StoredResearch.record, and run turns each listener-based request
 * into a blocking call that returns the parsed value.
 */
package ru.ixrevia.ecgdongle.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ru.ixrevia.apistub.ApiServerRule;
import ru.ixrevia.apistub.ApiServerStandIn;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.ecgdongle.StoredResearch;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.UploadTarget;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;

/** The upload body the server gets and the payment states the app reads back. */
@RunWith(RobolectricTestRunner.class)
public class UploadRequestTest {
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    private ApiServerStandIn server;
    private Context context;
    private ResearchStorage research;

    @Before
    public void setUp() throws Exception {
        // The rule starts the server; server() gives access to the uploads and measurements it has
        // received.
        server = api.server();
        context = RuntimeEnvironment.getApplication();
        research = StoredResearch.record(context, 3_000);
    }

    /**
     * Success completes the future with the value and error completes it exceptionally, so get
     * rethrows the error wrapped in an ExecutionException, or throws TimeoutException if neither
     * listener fires within ten seconds.
     */
    public static <T> T run(AsyncRequest<T> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.setSuccessListener((r, value) -> result.complete(value))
                .setErrorListener((r, error) -> result.completeExceptionally(error))
                .start();
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Only name, locale and weight are set here; each test adds the fields it checks.
     */
    private PatientInfo patient() {
        PatientInfo patient = new PatientInfo();
        patient.name = "Rex";
        patient.locale = Locale.ENGLISH;
        patient.weight = 12;
        return patient;
    }

    @Test
    public void headerCarriesThePersonalDataAsTheServerReadsIt() throws Exception {
        PatientInfo patient = patient();
        patient.uploadTargets = EnumSet.of(UploadTarget.MedArchive);
        patient.country = Country.Zimbabwe;
        patient.promo = "";
        patient.locale = new Locale("ru");

        // Height and sex were never set on this patient, yet the header must carry "1" and
        // "female"; language is the locale upper-cased and the processing centre the country's
        // code.
        Pair<Payment, PatientInfo> result = run(new UploadRequest(context, research, patient, null, null));
        JSONObject header = server.uploads().get(0).header;
        JSONObject personal = header.getJSONObject("personal");
        assertEquals("1", personal.getString("height"));
        assertEquals("female", personal.getString("sex"));
        assertEquals("", personal.getString("description"));
        assertEquals("RU", personal.getString("language"));
        assertEquals("ZW", personal.getJSONObject("preferences").getString("processing_center"));
        assertEquals("Med@rchive", header.getJSONArray("sendTo").getString(0));
        assertFalse("empty promocode is left out", header.has("promocode"));
        // No client id has been set yet, so the header must not carry one.
        assertFalse(header.has("clientid"));
        assertEquals(1, header.getJSONArray("files").length());

        // The reply becomes the payment; the same patient object comes back.
        assertEquals(Country.Zimbabwe, result.first.getProcessingCenter());
        assertEquals(Payment.PaymentStatus.NotPayed, result.first.getStatus());
        // Reference equality: the request hands back the very object it was given.
        assertTrue(result.second == patient);

        // A second upload for a known client, a male pet and an unknown promocode.
        patient.clientId = result.first.getClientId();
        // The client id from the first payment is reused, so the second header carries it and the
        // reply keeps it; height is now sent as 30 and read back as a number.
        patient.gender = Profile.Gender.Male;
        patient.height = 30;
        patient.promo = "0000-0000-0000-0000";
        // The server does not know this promocode, and the payment must report it as invalid.
        Payment second = run(new UploadRequest(context, research, patient, null, null)).first;
        JSONObject header2 = server.uploads().get(1).header;
        assertEquals(patient.clientId, header2.getString("clientid"));
        assertEquals("male", header2.getJSONObject("personal").getString("sex"));
        assertEquals(30, header2.getJSONObject("personal").getInt("height"));
        assertTrue(second.isInvalidPromocode());
        assertEquals(patient.clientId, second.getClientId());
    }

    @Test
    public void measurementNotifyYieldsTheServersId() throws Exception {
        // Only one measurement has reached this server, so its single key is the id the request
        // must return.
        String id = run(new MeasurementNotifyRequest(context, research.loadConfig(context), patient(), null));
        assertEquals(server.measurements().keySet().iterator().next(), id);
    }
}
