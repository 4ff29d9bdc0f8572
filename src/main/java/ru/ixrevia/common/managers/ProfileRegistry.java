/*
 * Caches a list of NamedItem entries, loaded once from ResearchDatabase, and looks them up by
 * number. A single instance is created lazily with double-checked locking.
 */
package ru.ixrevia.common.managers;

import android.content.Context;

import java.util.List;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.NamedItem;

public class ProfileRegistry {
    Context context;

    List<NamedItem> profiles;
    public ProfileRegistry(Context context) {
        this.context = context.getApplicationContext();

        ResearchDatabase db = new ResearchDatabase(this.context, false);
        profiles = db.loadDiaryActions();
    }

    static ProfileRegistry instance;
    public static ProfileRegistry getInstance(Context context) {
        if(instance == null) {
            synchronized (ProfileRegistry.class) {
                if(instance == null) {
                    instance = new ProfileRegistry(context);
                }
            }
        }
        return instance;
    }

    public NamedItem findById(int uid) {
        // The fast path expects entries in order, numbered from 1. For uid 3 it checks
        // profiles.get(2) and returns it only if its number really is 3. Otherwise the linear scan
        // below runs, and null means no entry has that number.
        if(uid >= 1 && profiles.size() >= uid && profiles.get(uid-1).getNumber() == uid) {
             return profiles.get(uid-1);
        }
        for(NamedItem prf: profiles) {
            if(prf.getNumber() == uid) {
                return prf;
            }
        }
        return null;
    }

}
