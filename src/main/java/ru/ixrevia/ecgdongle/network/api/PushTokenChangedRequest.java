/*
 * Informs the backend that a client's push token changed, sending the request id, a device
 * description without model and the client id. Success needs HTTP 200 and a result of "ok", after
 * which parseResponse simply returns true.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.util.Log;

import okhttp3.Request;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class PushTokenChangedRequest extends ApiRequest<Boolean> {
    private final String clientId;
    private final String requestId;
    private final String pushToken;

    public PushTokenChangedRequest(String requestId, String clientId, String pushToken) {
        super(HttpClientProvider.getInstance().client, "push_token_changed", HttpMethod.Post);
        this.requestId = requestId;
        this.pushToken = pushToken;
        this.clientId = clientId;
    }

    @Override
    protected Request buildRequest() {
        try {
            body.put("requestId", requestId);
            body.put("device", deviceJson(pushToken, false));
            body.put("clientid", clientId);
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
            // optString gives an empty string when result is missing, so a missing field counts as
            // failure, as does "OK", since the comparison is case-sensitive.
            return "ok".equals(json.optString("result"));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
            return false;
        }
    }

    @Override
    @SneakyThrows
    protected Exception parseError(String response, int responseCode) {
        JSONObject json = new JSONObject(response);
        // The server's result text, e.g. "denied", becomes the message, and a missing result falls
        // back to "error". A body that is not JSON throws unchecked from the constructor.
        String message = json.optString("result", "error");
        return new WebRequestException(message);
    }

    @Override
    protected Boolean parseResponse(String response, int responseCode) {
        return true;
    }
}
