/*
 * Keeps a single process-wide holder of the active user profile, which getInstance creates lazily
 * from the application context. On construction it builds a guest profile with id -1. It then
 * reads the stored profile id from the default shared preferences. A positive id loads that
 * profile through DatabaseSession, while zero or a missing key falls back to the guest.
 */
package ru.ixrevia.common.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.common.database.DatabaseSession;
import ru.ixrevia.common.model.Profile;

public class ProfileManager {
    Profile currentProfile;
    Profile guestProfile;
    Context context;

    List<?> items = new ArrayList<>();
    private ProfileManager(Context context) {

        this.context = context.getApplicationContext();
        guestProfile = new Profile(-1);
        guestProfile.setGuest(true);
        guestProfile.setName("Guest");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int currentProfileId = pref.getInt("pm.currentProfile", 0);
        if(currentProfileId > 0) {
            currentProfile = DatabaseSession.loadProfile(currentProfileId, context);
        } else {
            currentProfile = guestProfile;
        }
    }

    private static ProfileManager instance;
    /**
     * Later calls return the cached instance and ignore their context argument.
     */
    public static ProfileManager getInstance(Context context) {
        if(instance == null) {
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    public Profile getGuestProfile() {
        return guestProfile;
    }
}
