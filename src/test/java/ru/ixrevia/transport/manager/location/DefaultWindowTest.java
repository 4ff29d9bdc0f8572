/*
 * Robolectric tests of country detection through LocationHolder: a SIM country set before app
 * start, an address handed in directly, a position from LocationProvider resolved by a shadowed
 * Geocoder, and an IP lookup against a local HTTP server with the network country as fallback.
 * Each test checks the resulting current fix (its country code, its source and whether it is
 * reliable) and the mains frequency DefaultWindow derives from that country. LocationHolder and
 * DefaultWindow keep static state across tests. Conditions that settle later are awaited with
 * MainLooper.waitFor rather than asserted at once.
 */
package ru.ixrevia.transport.manager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.transport.filter.FilterSettings;
import ru.ixrevia.ecgdongle.MainLooper;

/** J17: the country found at the app's start picks the mains frequency (50/60 Hz) of the filter. */
@RunWith(RobolectricTestRunner.class)
public class DefaultWindowTest {

    /**
     * The Robolectric application context; its TelephonyManager is shadowed so the tests can set
     * the SIM and network country.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStartTakesMainsFrequencyFromSimCountry() {
        // Must be set before the activity is built, so the detection that runs at start already
        // sees "ca".
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("ca");
        // The package's own launch intent, so the activity starts as it would when the app is
        // opened.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivityEcgStick.class, launch).setup();

        // Canada should give 60 Hz: the wait ends only when the country is "ca" and DefaultWindow
        // reports 60.
        MainLooper.waitFor(() -> LocationHolder.getCurrent() != null
                && "ca".equals(LocationHolder.getCurrent().getCountryCode())
                && DefaultWindow.getCurrentFrequency() == 60);
        // A newly made FilterSettings is expected to take its mains frequency from the detected
        // country.
        assertEquals(MainsFrequency.hz60, new FilterSettings().mainsFrequency);
    }

    @Test
    public void frequencyByCountryFallsBackTo50WhenUnknownOrAmbiguous() {
        // DefaultWindow is initialised here because no activity is started in this test.
        DefaultWindow.init(context);
        setAddressCountry("US");
        // US gives 60 Hz; waiting on this also shows the later 50 Hz answers are changes from 60
        // and not leftovers.
        MainLooper.waitFor(() -> DefaultWindow.getCurrentFrequency() == 60);
        // Japan is listed with both 50 and 60 Hz
        setAddressCountry("JP");
        assertEquals(50, DefaultWindow.getCurrentFrequency());
        // Antarctica is not listed
        setAddressCountry("AQ");
        assertEquals(50, DefaultWindow.getCurrentFrequency());
        setAddressCountry("RU");
        // getCurrentFrequencyValue gives the enum value where getCurrentFrequency gives the plain
        // number.
        assertEquals(MainsFrequency.hz50, DefaultWindow.getCurrentFrequencyValue());
    }

    /**
     * The shadow makes every reverse geocoding answer the address this test puts in
     * OneAddressGeocoder.address.
     */
    @Test
    @Config(shadows = DefaultWindowTest.OneAddressGeocoder.class)
    public void locationUpdateFromProviderSetsCountry() {
        // The activity is set up first, before the location update is fed in.
        Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("BR");
        OneAddressGeocoder.address = address;
        // The coordinates only have to form a valid Location; the shadow ignores them and answers
        // BR.
        Location location = new Location("fused");
        location.setLatitude(-15.8);
        location.setLongitude(-47.9);

        // Fed in directly, as a location provider's callback would be.
        LocationProvider.getInstance().onLocationChanged(location);

        MainLooper.waitFor(() -> LocationHolder.getCurrent() != null
                && "br".equals(LocationHolder.getCurrent().getCountryCode()));
        // A country found from a position is expected to carry the Position source.
        assertEquals(LocationHolder.CountrySource.Position, LocationHolder.getCurrent().getMethod());
    }

    @Test
    public void ipAnswerWinsOverUnreliableNetworkCountry() throws Exception {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // An empty SIM country leaves only the network country and the IP lookup.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("de");
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back further down.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request is counted and gets a successful JSON answer naming MX.
        server.createContext("/json", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"status\":\"success\",\"countryCode\":\"MX\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The earlier value is kept so the finally block can put it back.
        String previous = System.getProperty("ipLookupUrl");
        try {
            // The code under test is expected to read the lookup address from this system
            // property.
            System.setProperty("ipLookupUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/json");
            LocationHolder.refreshAsync(context);
            MainLooper.waitFor(() -> LocationHolder.getCurrent() != null
                    && "mx".equals(LocationHolder.getCurrent().getCountryCode()));
            assertEquals(LocationHolder.CountrySource.IP, LocationHolder.getCurrent().getMethod());
            // A single refresh should make exactly one lookup request.
            assertEquals(1, calls.get());

            // no answer from the lookup: the (unreliable) network country is taken
            server.stop(0);
            // With the server stopped, the lookup fails and the fix should fall back to the
            // network country "de", marked unreliable.
            LocationHolder.refreshAsync(context);
            MainLooper.waitFor(() -> "de".equals(LocationHolder.getCurrent().getCountryCode()));
            assertTrue(!LocationHolder.getCurrent().isReliable());
        } finally {
            server.stop(0);
            if (previous != null) {
                System.setProperty("ipLookupUrl", previous);
            }
        }
    }

    /** Reverse geocoding answers one address for every position (the code makes a new Geocoder each time). */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static, because the test sets it while Robolectric creates the shadow instances on its
         * own.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; the answer is always the one stored address.
            return Collections.singletonList(address);
        }
    }

    /**
     * Hands an address straight to LocationHolder.onAddressFound with a placeholder Location,
     * bypassing the geocoder, then checks that a current fix exists.
     */
    private static void setAddressCountry(String code) {
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode(code);
        LocationHolder.instance.onAddressFound(new Location("test"), address);
        assertNotNull(LocationHolder.getCurrent());
    }

}
