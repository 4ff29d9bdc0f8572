/*
 * Holds the dongle's connection and power state as volatile flags set by a background
 * DataLoadTask, and forwards rate estimates to an attached HeartRateView. startScan runs the task
 * on the shared AsyncTask thread pool with setState as its callback. setState also marks results
 * as available. A view registers through attachView, and pushStats drops snapshots while no view
 * is attached.
 */
package ru.ixrevia.ecgdongle.status;

import android.content.Context;
import android.os.AsyncTask;

import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.ecgdongle.model.DataLoadTask;

public class DongleMonitor {
    private volatile HeartRateView view;

    private volatile boolean powerOn = false;
    private volatile boolean connected = false;
    private volatile boolean statsReady = false;

    public boolean isConnected() {
        return connected;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * True once the first stats have arrived.
     */
    public boolean hasResults() {
        return statsReady;
    }

    public void startScan(Context context, Profile profile) {
        new DataLoadTask(context, profile,
                3, 250,
                false,
                this::setState)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setState(boolean connected, boolean powered) {
        this.connected = connected;
        this.powerOn = powered;
        statsReady = true;
    }

    public void pushStats(EstimateSnapshot st) {
        // Reading the volatile field once means a concurrent attachView cannot swap the view
        // between the null check and the call.
        HeartRateView view = this.view;
        if(view != null) {
            view.setStats(st);
        }
    }

    public void attachView(HeartRateView view) {
        this.view = view;
    }
}
