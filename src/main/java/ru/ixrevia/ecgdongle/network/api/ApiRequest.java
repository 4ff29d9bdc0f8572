/*
 * Base for every backend command. It fixes the server address and offers helpers that subclasses
 * call from buildRequest to fill shared JSON sections. locationJson combines a position fix with a
 * country detected from the context, and deviceJson describes the phone, the app build and the
 * push token.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import okhttp3.OkHttpClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.network.base.JsonRequest;
import ru.ixrevia.transport.manager.location.CountryFixList;
import ru.ixrevia.transport.manager.location.LocationHolder;
import ru.ixrevia.transport.manager.location.LocationInfo;

/**
 * Base for backend commands. The command name becomes the url path under the server address.
 */
public abstract class ApiRequest<Result> extends JsonRequest<Result> {
    public ApiRequest(OkHttpClient client, String commandName, HttpMethod method) {
        // The system property ecgdongle.api.url (ending with "/") points the app at another server.
        super(client, System.getProperty("ecgdongle.api.url", "https://backend.example/"), commandName, method);
    }

    /**
     * Coordinates are added only when location is non-null, while the country is added whenever
     * some detected fix exists, so a null location can still yield an object holding just the
     * country. Country detection runs on every call, even without a location.
     */
    protected JSONObject locationJson(Location location, Context appContext) throws JSONException {
        CountryFixList fixes = LocationHolder.detectAll(appContext);
        JSONObject json = new JSONObject();
        if (location != null) {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("altitude", location.getAltitude());
            json.put("precision", location.getAccuracy());
            json.put("altitude_precision", location.getAccuracy());
            json.put("type", location.getProvider());
        }
        LocationInfo best = fixes.best();
        if (best != null) {
            // The code is upper-cased with the US locale so locale-specific case rules cannot
            // alter letters, e.g. "ru" becomes "RU".
            json.put("country", best.getCountryCode().toUpperCase(Locale.US));
        }
        // Fixes that disagree on the country are sent to the crash reporter, but the JSON still
        // carries the best fix's country.
        if (!fixes.allSameCountry()) {
            CrashReporter.reportCountryFixes(fixes);
        }

        return json;
    }

    protected JSONObject deviceJson(String pushToken, boolean withModel) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("platform", "android");
        json.put("version", Build.VERSION.SDK_INT);
        json.put("push_token", pushToken);
        // Produces "1.36.2-pn (85)"; the US locale keeps the build number in ASCII digits.
        json.put("software_version", String.format(Locale.US, "%s (%d)",
                "1.36.2-pn", Integer.valueOf(85)));
        if (withModel) {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            // Avoids doubling the brand: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
            // and with model "X1" also gives "Acme X1". The test is case-sensitive, so model "acme
            // X1" gives "Acme acme X1".
            if (model.startsWith(manufacturer)) {
                json.put("model", model);
            } else {
                json.put("model", String.format("%s %s", manufacturer, model));
            }
        }

        return json;
    }
}
