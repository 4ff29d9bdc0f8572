/*
 * Registers the device's push token with the backend. Unlike the other commands, the device fields
 * are copied to the top level of the body instead of being nested under device, followed by the
 * app id and a language code. Success needs HTTP 200 and a result of "ok", and the error message
 * comes from the same result field.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.content.Context;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import okhttp3.Request;

import java.util.Iterator;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

public class PushTokenRequest extends ApiRequest<Boolean> {
    private final String pushToken;
    private final Context context;

    public PushTokenRequest(String pushToken, Context context) {
        super(HttpClientProvider.getInstance().client, "push_token", HttpMethod.Post);
        this.pushToken = pushToken;
        this.context = context;
    }

    @Override
    protected Request buildRequest() {
        try {
            JSONObject device = deviceJson(pushToken, true);

            // Flattens the device object: each key, such as platform or push_token, is copied
            // straight into body, so the server sees them as top-level fields.
            Iterator<String> keyIterator = device.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                body.put(key, device.get(key));
            }

            body.put("appId", "com.example.app");

            // The language comes from the locale in the resources' configuration.
            Locale locale = context.getResources().getConfiguration().locale;

            if (LocaleListCompat.getDefault().size() > 0) {
                LocaleListCompat.getDefault().get(0);
            }

            // Only Russian maps to RU; every other language, e.g. German, is sent as EN.
            if ("ru".equals(locale.getLanguage())) {
                body.put("language", "RU");
            } else {
                body.put("language", "EN");
            }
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
            // A missing result gives an empty string from optString, so it fails like any value
            // other than lowercase "ok".
            return "ok".equals(json.optString("result"));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
            return false;
        }
    }

    @Override
    @SneakyThrows
    protected Exception parseError(String response, int responseCode) {
        // Same rule as PushTokenChangedRequest: the result text or "error" becomes the message,
        // and a body that is not JSON throws unchecked from here.
        JSONObject json = new JSONObject(response);
        String message = json.optString("result", "error");
        return new WebRequestException(message);
    }

    @Override
    protected Boolean parseResponse(String response, int responseCode) {
        return true;
    }
}
