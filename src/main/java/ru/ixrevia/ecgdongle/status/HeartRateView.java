/*
 * Shows heart rate and HRV values in a status row, and raises a warning button when HRV reaches a
 * critical level on a connected dongle. setStats may be called from any thread: it rounds the
 * snapshot values, stores them as pending under lock and posts updateRunnable. That runnable moves
 * the pending values to shown under the same lock, then updates the views on the handler's thread.
 * The constructor registers the view with the DongleMonitor, which then feeds it through
 * pushStats. HeartRateListener receives warning shown, hidden and clicked events.
 */
package ru.ixrevia.ecgdongle.status;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.ecgdongle.PetNetConfig;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.ixrevia.petnet.R;

public class HeartRateView {
    private final LinearLayout container;
    private final Object lock = new Object();
    /**
     * A Handler created without arguments uses the constructing thread's Looper, so the view must
     * be built on a looper thread.
     */
    private final Handler handler = new Handler();
    /**
     * Indexed by the 0 to 4 bucket returned from iconIndexFor.
     */
    private final Drawable[] hrvIcons = new Drawable[5];
    private final DongleMonitor manager;
    private final ViewGroup statsContainer;
    private HeartRateListener listener;
    /**
     * Pending and shown values are both guarded by lock; shown holds the last values handed to the
     * runnable.
     */
    private int pendingHeartRate;
    private int shownHeartRate;
    private int pendingHrv;
    private int shownHrv;
    private long lastUpdateTime;
    /**
     * Starts at -1, so the first HRV shown always sets an icon.
     */
    private int iconIndex = -1;

    public HeartRateView(LinearLayout rhythmStatusView, DongleMonitor manager) {
        container = rhythmStatusView;
        this.manager = manager;
        statsContainer = container.findViewById(R.id.statsCont);
        heartRateText = container.findViewById(R.id.heartRate);
        hrvText = container.findViewById(R.id.hrv);
        warningButton = container.findViewById(R.id.warningBtn);
        heartRateHint = container.findViewById(R.id.heartRateHint);
        hrvHint = container.findViewById(R.id.hrvHint);

        warningButton.setVisibility(View.GONE);
        hrvIcons[0] = container.getResources().getDrawable(R.drawable.ic_hrv_normal);
        hrvIcons[1] = container.getResources().getDrawable(R.drawable.ic_hrv_yellow);
        hrvIcons[2] = container.getResources().getDrawable(R.drawable.ic_hrv_orange);
        hrvIcons[3] = container.getResources().getDrawable(R.drawable.ic_hrv_red);
        hrvIcons[4] = container.getResources().getDrawable(R.drawable.ic_hrv_purple);
        rhythmStatusView.setGravity(Gravity.CENTER_VERTICAL);
        warningButton.setClickable(false);
        container.setOnClickListener(this::onContainerClick);
        // The row stays unclickable until a warning is shown.
        container.setClickable(false);

        Drawable hrv = VectorDrawableCompat.create(container.getResources(), R.drawable.ic_hr, null);
        // setCompoundDrawables does not set bounds itself, so the intrinsic size is applied here
        // first.
        hrv.setBounds(0, 0, hrv.getIntrinsicWidth(), hrv.getIntrinsicHeight());
        heartRateText.setCompoundDrawables(hrv, null, null, null);
        // Registration happens last, so pushStats only reaches an instance whose fields are all
        // assigned.
        manager.attachView(this);
    }

    private final TextView heartRateText;
    private final TextView hrvText;
    private final View warningButton;
    private final TextView heartRateHint;
    private final TextView hrvHint;

    /**
     * Before layout the button's right edge is 0, so it is estimated from the declared width plus
     * the stats container's right edge. Adding container.getLeft moves the result into parent
     * coordinates; a right edge of 300 with a container left of 16 gives 316.
     */
    public int getRightEdge() {
        if (warningButton.getRight() != 0) {
            return warningButton.getRight() + container.getLeft();
        }
        return warningButton.getLayoutParams().width + statsContainer.getRight() + container.getLeft();
    }

    public boolean isWarningVisible() {
        return warningButton.getVisibility() == View.VISIBLE;
    }

    /**
     * A click is forwarded only while the warning is visible.
     */
    public void onContainerClick(View v) {
        if (warningButton.getVisibility() == View.VISIBLE && listener != null) {
            listener.onWarningClicked();
        }
    }

    public void setStats(EstimateSnapshot st) {
        // Rates are rounded to whole numbers, so 72.5 gives 73 and 72.4 gives 72.
        int hr = (int) Math.round(st.intervalRate);
        int hrv = (int) Math.round(st.estimatedRate);
        synchronized (lock) {
            // Posts when a value differs from what was last shown, and while hrv is at the warning
            // level, so the warning can appear once its gates open. Several posts may queue up,
            // and each run takes the latest pending values.
            if (hr != shownHeartRate || hrv != shownHrv || hrv >= 250) {
                // The timestamp is stored only when an update is posted, and the runnable uses it
                // for the warning gate.
                lastUpdateTime = st.timestamp;
                pendingHeartRate = hr;
                pendingHrv = hrv;
                handler.post(updateRunnable);
            }
        }
    }

    public void setListener(HeartRateListener listener) {
        this.listener = listener;
    }

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // iconIndex is read outside the lock because only the handler thread changes it.
            int oldIdx = iconIndex;
            int hr, hrv, shownHr, shownHrv;
            long lastUpdateTimeM;
            synchronized (lock) {
                hr = pendingHeartRate;
                hrv = pendingHrv;
                shownHr = HeartRateView.this.shownHeartRate;
                shownHrv = HeartRateView.this.shownHrv;
                shownHeartRate = pendingHeartRate;
                HeartRateView.this.shownHrv = pendingHrv;
                lastUpdateTimeM = lastUpdateTime;
            }
            // A rate of zero or less clears the number and hides its hint; a positive value
            // redraws only when it changed.
            if (hr > 0) {
                if (hr != shownHr) {
                    heartRateText.setText(String.format(Locale.US, "%d", hr));
                    heartRateHint.setVisibility(View.VISIBLE);
                }
            } else {
                heartRateText.setText("");
                heartRateHint.setVisibility(View.INVISIBLE);
            }
            // HRV is shown only when it is positive and HRV display is enabled in config;
            // otherwise both HRV views are hidden.
            if (hrv > 0 && PetNetConfig.instance.isHrvEnabled()) {
                if (hrv != shownHrv) {
                    hrvText.setVisibility(View.VISIBLE);
                    hrvHint.setVisibility(View.VISIBLE);
                    hrvText.setText(String.format(Locale.US, "%d", hrv));
                    // The icon is replaced only when the bucket changes; moving from 130 to 200
                    // stays in bucket 1.
                    int idx = iconIndexFor(hrv);
                    if (oldIdx != idx) {
                        iconIndex = idx;
                        hrvText.setCompoundDrawablesWithIntrinsicBounds(hrvIcons[idx], null, null, null);
                    }
                }
                final int criticalValue = 250;
                // Warning changes need a connected dongle and an update timestamp of at least
                // 180000; failing either gate leaves the button as it is.
                if (!manager.isConnected()) {
                    // ignore
                } else if (lastUpdateTimeM < 180000) {
                    // ignore
                } else if (hrv >= criticalValue && warningButton.getVisibility() != View.VISIBLE) {
                    warningButton.setVisibility(View.VISIBLE);
                    container.setClickable(true);
                    if (listener != null) {
                        listener.onWarningShown();
                    }
                } else if (hrv < criticalValue && warningButton.getVisibility() == View.VISIBLE) {
                    warningButton.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onWarningHidden();
                    }
                    container.setClickable(false);
                }
            } else {
                hrvHint.setVisibility(View.GONE);
                hrvText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Upper bounds are inclusive: 120 maps to 0, 121 and 250 to 1, 400 to 2, 800 to 3 and 801 to
     * 4, so the warning threshold of 250 still falls in bucket 1.
     */
    int iconIndexFor(int hrv) {
        if (hrv <= 120) {
            return 0; // normal
        } else if (hrv <= 250) {
            return 1; // > 120
        } else if (hrv <= 400) {
            return 2; // > 250
        } else if (hrv <= 800) {
            return 3; // > 400
        } else {
            return 4; // > 800
        }
    }

    /**
     * onWarningShown and onWarningHidden run inside updateRunnable on the handler's thread, and
     * onWarningClicked runs from the click listener.
     */
    public interface HeartRateListener {
        void onWarningShown();
        void onWarningHidden();
        void onWarningClicked();
    }
}
