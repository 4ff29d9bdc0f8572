/*
 * Maps a country code to string resource ids for its full and short names. fromCode searches
 * values() in order and returns null for an unknown or null code.
 */
package ru.ixrevia.common.model;

import android.content.res.Resources;

import ru.ixrevia.common.StringResources;

public enum Country {
    Russia("RU",  StringResources.countryRussia, StringResources.countryRussiaV),
    Zimbabwe("ZW",  StringResources.countryZimbabwe, StringResources.countryZimbabwe);


    final String code;
    final int nameResId;
    final int shortNameResId;
    Country(String countryCode,int nameResId, int shortNameResId) {
        code = countryCode;
        this.nameResId = nameResId;
        this.shortNameResId = shortNameResId;
    }

    public static Country fromCode(String countryCode) {
        Country [] countries = Country.values();
        for(int i=0; i<countries.length;i++) {
            if(countries[i].code.equals(countryCode)) {
                return countries[i];
            }
        }
        return null;
    }

    /**
     * Resolves the text through the given Resources, so it follows the resource configuration of
     * that object.
     */
    public String getName(Resources res) {
        return res.getString(nameResId);
    }

    public String getShortName(Resources res) {
        return res.getString(shortNameResId);
    }

    public String getCode() {
        return code;
    }
}
