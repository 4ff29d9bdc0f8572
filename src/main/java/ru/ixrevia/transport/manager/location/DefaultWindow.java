package ru.ixrevia.transport.manager.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import text.csv.CsvRowReader;

/**
 * Mains frequency per country, loaded in the background from a CSV asset.
 */
public class DefaultWindow {

    private static DefaultWindow instance;

    final HashMap<String, ArrayList<Integer>> frequencies = new HashMap<>();

    public DefaultWindow(Context context) {
        loadAsync(context.getApplicationContext());
    }

    public static int getCurrentFrequency() {
        if (instance == null) {
            // 50 Hz is returned until both the table and a current location exist, and whenever
            // the country is unknown.
            return 50;
        }
        final LocationInfo location = LocationHolder.getCurrent();
        if (location == null) {
            return 50;
        }
        final String country = location.getCountryName();
        if (country == null) {
            return 50;
        }
        final ArrayList<Integer> frequencies = instance.frequencies.get(country);
        // A country listed with more than one frequency is ambiguous, so it also falls back to 50
        // Hz.
        if (frequencies == null || frequencies.size() != 1) {
            return 50;
        }
        return frequencies.get(0);
    }

    public static MainsFrequency getCurrentFrequencyValue() {
        return MainsFrequency.fromHertz(getCurrentFrequency());
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DefaultWindow(context);
        }
    }

    private void loadAsync(Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> loadCsv(context));
    }

    private void loadCsv(Context context) {
        try {
            InputStream in = context.getAssets().open("frequency.csv");
            CsvRowReader parser = new CsvRowReader(new InputStreamReader(in));
            while (true) {
                String[] data = parser.readRow();
                if (data == null) {
                    break;
                }
                // Rows hold the frequency, then the country name, and the name must match
                // LocationInfo.getCountryName. A non-numeric frequency throws
                // NumberFormatException, which this catch does not handle.
                String country = data[1];
                int freq = Integer.parseInt(data[0]);
                ArrayList<Integer> list = frequencies.get(country);
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(freq);
                    frequencies.put(country, list);
                    continue;
                }
                list.add(freq);

            }
            in.close();
        } catch (IOException e) {
            Log.e("dongleTransport", "initializeCountriesAsync: ", e);
        }

    }
}
