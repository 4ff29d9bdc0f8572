/*
 * Static helpers that convert between JSONArray and Java arrays of ints, longs, strings,
 * StorageType values and Lead constants. Each reader sizes its result from obj.length(), fills it
 * by index and lets JSONException from the typed getters propagate. Each writer appends elements
 * in order to a new JSONArray.
 */
package ru.ixrevia.common.model;

import org.json.JSONArray;
import org.json.JSONException;

import app.dongle.signal.Lead;
import ru.ixrevia.common.storage.archive.StorageType;

public class JsonArrays {
    public static int[] toIntArray(JSONArray obj) throws JSONException {
        int []res = new int[obj.length()];
        for(int i=0; i<obj.length(); i++) {
            // getInt also accepts numeric strings and truncates doubles; an element that is not
            // numeric throws JSONException.
            res[i] = obj.getInt(i);
        }
        return res;
    }

    public static long[] toLongArray(JSONArray obj) throws JSONException {
        long []res = new long[obj.length()];
        for(int i=0; i<obj.length(); i++) {
            res[i] = obj.getLong(i);
        }
        return res;
    }


    public static StorageType[] toStorageTypeArray(JSONArray obj) throws JSONException {
        StorageType []res = new StorageType[obj.length()];
        for(int i=0; i<obj.length(); i++) {
            // Each string element is mapped through StorageType.fromCode. fromStorageTypeArray
            // writes getCode() back, so the two helpers pair up.
            res[i] = StorageType.fromCode(obj.getString(i));
        }
        return res;
    }

    public static String[] toStringArray(JSONArray obj) throws JSONException {
        String []res = new String[obj.length()];
        for(int i=0; i<obj.length(); i++) {
            res[i] = obj.getString(i);
        }
        return res;
    }

    public static JSONArray fromIntArray(int []arr) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length; i++) {
            res.put(arr[i]);
        }

        return res;
    }

    public static JSONArray fromLongArray(long []arr) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length; i++) {
            res.put(arr[i]);
        }

        return res;
    }

    public static JSONArray fromStringArray(String []arr) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length; i++) {
            res.put(arr[i]);
        }

        return res;
    }

    public static JSONArray fromStorageTypeArray(StorageType []arr) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length; i++) {
            // A null element in arr throws NullPointerException here.
            res.put(arr[i].getCode());
        }

        return res;
    }

    public static JSONArray fromMeasureUnitArray(Lead []l) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < l.length; i++) {
            // Stores each constant's enum name, not a code.
            res.put(l[i].name());
        }

        return res;
    }
}
