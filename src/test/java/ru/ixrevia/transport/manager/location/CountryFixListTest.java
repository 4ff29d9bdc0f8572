/*
 * Checks which entry CountryFixList.best() returns: null for an empty list, then the Sim entry
 * while the IP entry names the same country, the IP country once it differs, and the Sim entry
 * built with true over the one built with false.
 */
package ru.ixrevia.transport.manager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J17: which country fix is sent (ApiRequest) when the sources disagree. */
public class CountryFixListTest {

    @Test
    public void bestFixPrefersIpThenReliableSim() {
        CountryFixList fixes = new CountryFixList();
        assertNull(fixes.best());

        fixes.add(new LocationInfo("DE", LocationHolder.CountrySource.Sim, false));
        fixes.add(new LocationInfo("de", LocationHolder.CountrySource.IP, "{}"));
        assertEquals(LocationHolder.CountrySource.Sim, fixes.best().getMethod());

        fixes.set(1, new LocationInfo("FR", LocationHolder.CountrySource.IP, "{}"));
        // Expected in lower case although "FR" was given, so country codes are expected to be
        // lowercased.
        assertEquals("fr", fixes.best().getCountryCode());

        fixes.clear();
        fixes.add(new LocationInfo("de", LocationHolder.CountrySource.Sim, true));
        fixes.add(new LocationInfo("fr", LocationHolder.CountrySource.Sim, false));
        assertEquals("de", fixes.best().getCountryCode());
    }
}
