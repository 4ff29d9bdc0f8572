/*
 * Holds one payment request parsed from a JSON object, together with a locally tracked status and
 * retry count. The JSON constructor reads the required fields (requestId, the nested cost object
 * and clientid) and reads optional ones only when present. A zero amount marks the payment as not
 * needing payment. The IdHolder id is kept in confirmCount. copyFrom carries over only that id and
 * the status, leaving the parsed fields as they are.
 */
package ru.ixrevia.common.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.database.IdHolder;

public class Payment implements Serializable, IdHolder {
    /**
     * Backs getId and setId, so the database id lives in this field.
     */
    private int confirmCount;
    private PaymentStatus status = PaymentStatus.NotPayed;
    private String currency;
    private String inAppPurchase;
    private double amount;
    private String requestId;
    private String clientId;

    private Currency currencyInfo;
    private Country processingCenter;

    private String doctorId;
    private String paymentUrl;
    private String analyzeUrl;
    private boolean invalidPromocode;
    private int retries;

    @Override
    public void setId(int id) {
        confirmCount = id;
    }

    @Override
    public int getId() {
        return confirmCount;
    }

    public enum PaymentStatus {
        NotPayed, PayedGplay, CloudConfirmedPayedGPlay, RedirectedToSite,
        Completed,
        Denied,
        DoNotNeedToPay,
        DoNotNeedToPayOMC

    }
    public Payment(JSONObject obj) throws JSONException {
        requestId = obj.getString("requestId");
        JSONObject cost = obj.getJSONObject("cost");
        currency = cost.getString("currency");
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves no in-app purchase id.
        if(cost.isNull("in_app_purchase")) {
            inAppPurchase = null;
        } else {
            inAppPurchase = cost.getString("in_app_purchase");
        }
        amount = cost.getDouble("amount");
        clientId = obj.getString("clientid");
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency, so such a code aborts the whole parse.
        currencyInfo = Currency.getInstance(currency);

        // Exact comparison: only an amount of exactly 0 replaces the default NotPayed status.
        if(amount == 0) {
            status = PaymentStatus.DoNotNeedToPay;
        }
        if(obj.has("processing_center")) {
            // An unknown code leaves processingCenter null.
            processingCenter = Country.fromCode(obj.getString("processing_center"));
        }
        if(obj.has("doctorid")) {
            doctorId = obj.getString("doctorid");
            // An empty doctorid is stored as null, the same as an absent one.
            if(doctorId.length() == 0) {
                doctorId = null;
            }
        }
        if(obj.has("invalidPromocode")) {
            invalidPromocode = obj.getBoolean("invalidPromocode");
        }
        if(obj.has("paymentUrl")) {
            paymentUrl = obj.getString("paymentUrl");
        }
        if(obj.has("analyzeUrl")) {
            analyzeUrl = obj.getString("analyzeUrl");
        }
    }

    /**
     * Creates an empty payment for callers that fill it through setters; status starts as
     * NotPayed.
     */
    public Payment() {

    }
    public void copyFrom(Payment payment) {
        if(payment == null) {
            return;
        }
        confirmCount = payment.confirmCount;
        status = payment.status;
    }

    public double getAmount() {
        return amount;
    }

    public String getAnalyzeUrl() {
        return analyzeUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getInAppPurchase() {
        return inAppPurchase;
    }

    public Uri getPaymentUri() {
        // Uses paymentUrl when the JSON supplied one; otherwise it builds a default address ending
        // in the requestId.
        return Uri.parse(paymentUrl != null ? paymentUrl : "http://pay.example/payment/id=" + requestId);
    }

    public Country getProcessingCenter() {
        return processingCenter;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getRetries() {
        return retries;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public boolean isInvalidPromocode() {
        return invalidPromocode;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setInAppPurchase(String inAppPurchase) {
        this.inAppPurchase = inAppPurchase;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;

    }
}
