/*
 * Tells the backend about an in-app purchase and turns the reply into a PaymentStatus.
 * buildRequest sends the device, the request id, the client id and a purchase section; a reply
 * succeeds with HTTP 200 and a non-null result field. The request id and the purchase given to the
 * constructor are passed into the resulting PaymentStatus, tying the reply to the purchase that
 * caused it.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.util.Log;

import okhttp3.Request;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.iap.util.Purchase;
import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.payment.PaymentStatus;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class PaymentNotifyRequest extends ApiRequest<PaymentStatus> {
    /**
     * Public, so code holding the request can read which purchase it reported.
     */
    public final Purchase purchase;
    private final String clientId;
    private final String requestId;
    private final String pushToken;

    public PaymentNotifyRequest(String requestId, String clientId, String pushToken, Purchase purchase) {
        super(HttpClientProvider.getInstance().client, "payment_notify", HttpMethod.Post);
        this.requestId = requestId;
        this.purchase = purchase;
        this.pushToken = pushToken;
        this.clientId = clientId;
    }

    private JSONObject toPurchaseJson(Purchase purchase) throws JSONException {
        JSONObject json = new JSONObject();
        // The backend field in_app_purchase receives the sku; order id and purchase token follow
        // under their own names.
        json.put("in_app_purchase", purchase.getSku());
        json.put("order_id", purchase.getOrderId());
        json.put("purchase_token", purchase.getPurchaseToken());

        return json;
    }

    @Override
    protected Request buildRequest() {
        try {
            body.put("device", deviceJson(pushToken, false));
            body.put("requestId", requestId);
            // Unlike MeasurementNotifyRequest, clientId goes in as given; a null value leaves the
            // key out, because JSONObject.put with null removes the mapping.
            body.put("clientid", clientId);
            body.put("purchase", toPurchaseJson(purchase));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.buildRequest();
    }

    @Override
    protected boolean isResponseOk(String response, int responseCode) {
        if (responseCode != 200) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response);
            // Only the presence of result is tested, not its value, so any non-null result counts
            // as success and is left to PaymentStatus to interpret.
            if (json.isNull("result")) {
                return false;
            }
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
            return false;
        }
        return true;
    }

    @Override
    protected Exception parseError(String response, int responseCode) {
        // Every rejected reply maps to the same generic message; the body and the code are not
        // inspected.
        return new WebRequestException("error");
    }

    @Override
    @SneakyThrows
    protected PaymentStatus parseResponse(String response, int responseCode) {
        // A body that fails to parse here throws unchecked and is then reported through the error
        // path.
        return new PaymentStatus(requestId, purchase, new JSONObject(response));
    }
}
