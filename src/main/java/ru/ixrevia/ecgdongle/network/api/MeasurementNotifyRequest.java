/*
 * Reports an ECG measurement to the backend and yields the id the server assigns to it.
 * buildRequest assembles the personal position, the device with its model, a demo flag, the client
 * id and a one-entry devices list taken from the channel state, and the base class then serializes
 * the body. A reply succeeds only with HTTP 200 plus an errorCode of 0 next to a measurementId,
 * and parseResponse relies on that check having passed.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import okhttp3.Request;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelState;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.device.DeviceInfo;

public class MeasurementNotifyRequest extends ApiRequest<String /*measurementId*/> {
    final ChannelState channelState;
    final Location location;
    final Context appContext;
    final PatientInfo patient;

    public MeasurementNotifyRequest(
            Context context,
            ChannelState channelState,
            PatientInfo patient,
            Location location) {
        super(HttpClientProvider.getInstance().client, "measurement_notify", HttpMethod.Post);
        // Only the application context is kept, so the request, which runs on a background thread,
        // does not hold on to an activity.
        this.appContext = context.getApplicationContext();
        this.channelState = channelState;
        this.location = location;
        this.patient = patient;
    }

    @Override
    protected Request buildRequest() {
        try {
            body.put("personal", positionJson());
            body.put("device", deviceJson(patient.pushToken, true));
            // The demo flag mirrors whether the channel state is discarded.
            body.put("demo", channelState.isDiscarded());
            // A null or empty client id is sent as an empty string, so the clientid key is present
            // either way.
            if (patient.clientId != null && patient.clientId.length() > 0) {
                body.put("clientid", patient.clientId);
            } else {
                body.put("clientid", "");
            }
            body.put("devices", devicesJson());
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
            // All three conditions are needed: {"errorCode":0} without measurementId fails, as
            // does {"errorCode":3,"measurementId":"x"}. An errorCode that is not an integer throws
            // and is treated as a failure.
            if (!json.has("errorCode") || !json.has("measurementId") || json.getInt("errorCode") != 0) {
                return false;
            }
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
            return false;
        }
        return true;
    }

    @Override
    @SneakyThrows
    protected Exception parseError(String response, int responseCode) {
        JSONObject json = new JSONObject(response);
        // The server's errorCode is carried in the exception when present and not null. A body
        // that is not JSON throws unchecked from here.
        if (!json.isNull("errorCode")) {
            return new WebRequestException("error", json.getInt("errorCode"));
        }
        return new WebRequestException("error");
    }

    /**
     * Builds a single-element array for the connected device: its display name from PetNetConfig
     * as source and its address as serial number.
     */
    JSONArray devicesJson() throws JSONException {
        JSONArray devices = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("type", "ecg");

        DeviceInfo device = channelState.getDeviceInfo();
        json.put("source", PetNetConfig.instance.getDeviceName(device));
        json.put("serialnum", device.getAddress());

        devices.put(json);

        return devices;
    }

    /**
     * Without a location the personal section is an empty object; with one, it wraps locationJson
     * under position.
     */
    JSONObject positionJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (location != null) {
            json.put("position", locationJson(location, appContext));
        }

        return json;
    }

    @Override
    @SneakyThrows
    protected String parseResponse(String response, int responseCode) {
        JSONObject json = new JSONObject(response);
        // Reads measurementId without a check, since isResponseOk already required the field to be
        // present.
        return json.getString("measurementId");
    }
}
