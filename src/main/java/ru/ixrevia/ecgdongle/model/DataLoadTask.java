/*
 * Runs off the main thread to check whether the profile's pulse stayed stable over the last given
 * number of days and whether any research was recorded in that window. It then hands both flags to
 * the listener on the main thread. The two results travel through volatile fields, written in
 * doInBackground and read in onPostExecute.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.os.AsyncTask;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.rhythm.PulseHistoryChecker;

public class DataLoadTask extends AsyncTask<Object, Object, Object> {
    final Context context;
    private final Profile profile;
    private final int days;
    private final int threshold;
    private final boolean includeAll;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in onPostExecute.
     */
    private volatile boolean stable;
    private final OnResultListener listener;
    private volatile boolean recent;

    public DataLoadTask(final Context context, final Profile profile, final int days, final int
            threshold, final boolean includeAll, final OnResultListener listener) {
        this.context = context;
        this.profile = profile;
        this.days = days;
        this.threshold = threshold;
        this.includeAll = includeAll;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        PulseHistoryChecker checker = new PulseHistoryChecker(profile, threshold);
        stable = checker.isStableFor(days, includeAll, context);
        // The 24L makes the product long; with days = 30 the window is 2,592,000,000 ms, which
        // would overflow an int.
        long timeStart = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        long timeEnd = System.currentTimeMillis();
        // Counts research rows whose time lies in the window; any count above zero sets the recent
        // flag.
        recent = ResearchDatabase.countBetween(context, timeStart, timeEnd) > 0;
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Called on the main thread after doInBackground; a null listener would throw a
        // NullPointerException here.
        listener.onResult(stable, recent);
    }

    public interface OnResultListener {
        void onResult(boolean stable, boolean recent);
    }
}
