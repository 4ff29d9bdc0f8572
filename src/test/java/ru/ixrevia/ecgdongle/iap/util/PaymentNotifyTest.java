/*
 * Checks how payment_notify replies become a PaymentStatus, using the server that ApiServerRule
 * runs. An upload first makes the server issue a payment. Its request id and client id then feed
 * three notify calls that all carry the same purchase: one with a request id the server never
 * issued, and two with the real one, before and after the server marks it paid. markPaid must come
 * between the last two calls, because only the server's state changes between them.
 */
package ru.ixrevia.ecgdongle.iap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ixrevia.ecgdongle.network.api.UploadRequestTest.run;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import ru.ixrevia.apistub.ApiServerRule;
import ru.ixrevia.apistub.ApiServerStandIn;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.StoredResearch;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.network.api.PaymentNotifyRequest;
import ru.ixrevia.ecgdongle.network.api.UploadRequest;
import ru.ixrevia.ecgdongle.payment.PaymentStatus;

/**
 * The server's word on a store purchase (payment_notify): unknown request, unpaid until the server
 * says otherwise, then paid. The purchase is built here as BillingUtils builds one after checking
 * its signature.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentNotifyTest {
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    private ApiServerStandIn server;
    private Context context;
    private ResearchStorage research;

    @Before
    public void setUp() throws Exception {
        server = api.server();
        context = RuntimeEnvironment.getApplication();
        // setUp runs before each test, so each one uploads a freshly stored research.
        research = StoredResearch.record(context, 3_000);
    }

    @Test
    public void paymentNotifyReadsUnknownUnpaidAndPaid() throws Exception {
        PatientInfo patient = new PatientInfo();
        patient.locale = Locale.ENGLISH;
        // The upload makes the server issue the ids that every later notify call reuses; only the
        // first element of what run returns is needed.
        Payment payment = run(new UploadRequest(context, research, patient, null, null)).first;
        // The receipt JSON embeds the upload's request id, so the purchase names the same payment
        // that the notify requests name.
        Purchase purchase = new Purchase("inapp", "{\"productId\":\"ecg_analyze_10mins\",\"orderId\":\"o1\","
                + "\"purchaseToken\":\"t1\",\"researchId\":1,\"requestId\":\"" + payment.getRequestId() + "\"}");

        // "nope" was never issued by the server, so the reply reads Unknown even with a
        // well-formed purchase.
        PaymentStatus unknown = run(new PaymentNotifyRequest("nope", payment.getClientId(), null, purchase));
        assertEquals(PaymentStatus.PaymentResult.Unknown, unknown.status);
        PaymentStatus unpaid = run(new PaymentNotifyRequest(payment.getRequestId(), payment.getClientId(), null, purchase));
        assertEquals(PaymentStatus.PaymentResult.Unpaid, unpaid.status);
        // Identity rather than equality: the status hands back the very Purchase object that was
        // passed in.
        assertTrue(unpaid.receipt == purchase);
        // markPaid changes only server state, so the identical request that follows must now read
        // Paid.
        server.markPaid(payment.getRequestId());
        PaymentStatus paid = run(new PaymentNotifyRequest(payment.getRequestId(), payment.getClientId(), null, purchase));
        assertEquals(PaymentStatus.PaymentResult.Paid, paid.status);
        assertEquals(payment.getRequestId(), paid.paymentId);
    }

}
