/*
 * A list of country fixes from different sources; best picks one, using a source priority when the
 * fixes disagree.
 */
package ru.ixrevia.transport.manager.location;

import java.util.ArrayList;

public class CountryFixList extends ArrayList<LocationInfo> {

    private LocationInfo findBySource(LocationHolder.CountrySource source) {
        for (int i = 0; i < size(); i++) {
            final LocationInfo result = get(i);
            // Enum constants compare by identity; the first matching entry wins.
            if (result.getMethod() == source) {
                return result;
            }
        }
        return null;
    }

    public boolean allSameCountry() {
        // An empty list counts as agreeing.
        if (size() == 0) {
            return true;
        }
        final String code = get(0).getCountryCode();
        for (int i = 0; i < size(); i++) {
            if (!code.equals(get(i).getCountryCode())) {
                return false;
            }
        }
        return true;
    }

    public LocationInfo best() {
        if (size() < 1) {
            return null;
        }
        if (allSameCountry() || size() == 1) {
            return get(0);
        }
        // Priority when sources disagree: IP, then a reliable SIM fix, then a consistent position
        // fix, then any SIM fix, then the first entry. Example: position "de", reliable SIM "fr"
        // and IP "de" gives the IP fix; without the IP entry the SIM fix wins.
        LocationInfo info = findBySource(LocationHolder.CountrySource.IP);
        if (info != null) {
            return info;
        }

        info = findBySource(LocationHolder.CountrySource.Sim);
        if (info != null && info.isReliable()) {
            return info;
        }

        info = findBySource(LocationHolder.CountrySource.Position);
        if (info != null && info.isConsistent()) {
            return info;
        }

        info = findBySource(LocationHolder.CountrySource.Sim);
        if (info != null) {
            return info;
        }

        return get(0);
    }
}
