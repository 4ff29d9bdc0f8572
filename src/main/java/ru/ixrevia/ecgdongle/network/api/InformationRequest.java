/*
 * Posts a device description to the information command and turns the reply's messages array into
 * Message2 objects. The body holds only a device section without the model, and success follows
 * the base rule of HTTP 200.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.util.Log;

import okhttp3.Request;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.model.Message2;
import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class InformationRequest extends ApiRequest<Message2[]> {
    private final String pushToken;

    public InformationRequest(String pushToken) {
        super(HttpClientProvider.getInstance().client, "information", HttpMethod.Post);
        this.pushToken = pushToken;
    }

    @Override
    protected Request buildRequest() {
        try {
            // Must run before super.buildRequest, because the base serializes body at that moment.
            // A JSON failure is only logged, so the request still goes out without the device
            // section.
            body.put("device", deviceJson(pushToken, false));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.buildRequest();
    }

    @Override
    protected boolean isResponseOk(String response, int responseCode) {
        return super.isResponseOk(response, responseCode);
    }

    @Override
    @SneakyThrows
    protected Exception parseError(String response, int responseCode) {
        // A missing or null error field gives "unknown error"; otherwise the server's text becomes
        // the exception message. A body that is not JSON makes this constructor throw,
        // SneakyThrows lets it through unchecked, and AsyncRequest.executeRequest then reports
        // that exception instead.
        JSONObject json = new JSONObject(response);
        if (json.isNull("error")) {
            return new WebRequestException("unknown error");
        }
        try {
            String error = json.getString("error");
            return new WebRequestException(error);
        } catch (JSONException e) {
            e.printStackTrace();
            return new WebRequestException("unknown error");
        }
    }

    @Override
    @SneakyThrows
    protected Message2[] parseResponse(String response, int responseCode) {
        JSONObject json = new JSONObject(response);
        // A missing or explicitly null messages field yields an empty array rather than null, so
        // listeners can iterate the result without a check.
        if (json.isNull("messages")) {
            return new Message2[0];
        }
        JSONArray jarray = json.getJSONArray("messages");

        final Message2[] messages = new Message2[jarray.length()];
        for (int i = 0; i < jarray.length(); i++)
            messages[i] = new Message2(jarray.getJSONObject(i));
        return messages;
    }
}
