/*
 * Stores pages serialized as JSON in a private SharedPreferences file, keyed by string, behind one
 * lazily created shared instance. The pageFlags map mirrors which keys exist, so contains answers
 * without reading preferences. It is seeded from all stored keys at construction and kept current
 * by save and remove. Callers use load to get a Page back, or null.
 */
package ru.ixrevia.ecgdongle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.router.Page;

public class PersistentPageStore {

    final Context context;
    /**
     * Double-checked locking on a volatile field; the context of the first caller builds the
     * instance, and later contexts are ignored.
     */
    private static volatile PersistentPageStore instance;
    SharedPreferences prefs;
    private HashMap<String, Boolean> pageFlags = new HashMap<>();

    public PersistentPageStore(Context context) {
        // Only the application context is kept, so the singleton never holds the activity passed
        // in.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("persistentPage", Context.MODE_PRIVATE);
        for (String key : prefs.getAll().keySet()) {
            pageFlags.put(key, true);
        }
    }

    public static PersistentPageStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PersistentPageStore.class) {
                if (instance == null) {
                    instance = new PersistentPageStore(context);
                }
            }
        }
        return instance;
    }

    public void remove(String key) {
        if (contains(key)) {
            // Only keys known to pageFlags are removed, and commit writes the removal
            // synchronously.
            prefs.edit().remove(key).commit();
            pageFlags.remove(key);
        }
    }

    public Page load(String key) {
        String pageStr = prefs.getString(key, null);
        if (pageStr != null) {
            try {
                // Returns null both for a missing key and for stored text that fails JSON parsing.
                return new Page(new JSONObject(pageStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean contains(String key) {
        // An absent key yields false instead of unboxing a null Boolean.
        if (pageFlags.get(key) == null) {
            return false;
        }
        return pageFlags.get(key);
    }

    public void save(Page page, String key) {
        // Pages whose toJson is null are not stored; apply writes asynchronously while the flag is
        // set at once.
        if (page.toJson() != null) {
            prefs.edit().putString(key, page.toJson().toString()).apply();
            pageFlags.put(key, true);
        }
    }
}
