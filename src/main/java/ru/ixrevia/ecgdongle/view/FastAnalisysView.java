/*
 * Shows live heart rate and HRV values from EstimateSnapshot objects and raises an HRV warning
 * button. setStats may run on any thread: it stores rounded values as pending under lock and posts
 * updateRunnable. The runnable moves pending values to shown ones and updates text, icons and the
 * warning on the handler's thread. A DataLoadTask started at init reports, through onResult,
 * whether a measurement is in progress; that flag gates the warning. A WarningListener is told
 * when the warning appears, disappears or is clicked.
 */
package ru.ixrevia.ecgdongle.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.DataLoadTask;
import ru.ixrevia.petnet.R;

public class FastAnalisysView extends LinearLayoutFromResource implements View.OnClickListener, DataLoadTask.OnResultListener {

    ViewGroup statsContainer;
    TextView heartRateText, hrvText;
    TextView heartRateHint, hrvHint;
    View warningButton;

    /**
     * Guards pendingRate, pendingHrv, shownRate, shownHrv and elapsedMs, which are shared between
     * setStats callers and updateRunnable.
     */
    private final Object lock = new Object();
    Handler handler = new Handler();

    WarningListener warningListener;
    Drawable[] hrvIcons = new Drawable[5];

    /**
     * Written by onResult and read by updateRunnable on another thread, so these are volatile.
     */
    private volatile boolean signalGood = false;
    private volatile boolean measuring = false;
    private volatile boolean dataReceived = false;

    private int pendingRate;
    private int shownRate;
    private int pendingHrv;
    private int shownHrv;
    private long elapsedMs;

    /**
     * Starts at -1, which matches no level, so the first HRV update always sets an icon.
     */
    private int lastHrvLevel = -1;

    public FastAnalisysView(Context context) {
        this(context, null);
    }

    @Override
    public void onResult(boolean measuring, boolean signalGood) {
        this.measuring = measuring;
        this.signalGood = signalGood;
        this.dataReceived = true;
    }

    public int getWarningButtonCenterX() {
        // Before layout the width is 0, so the width from the layout params is used instead.
        if (warningButton.getWidth() == 0) {
            return warningButton.getLayoutParams().width / 2;
        }
        return warningButton.getWidth() / 2;
    }
    public int getWarningButtonRight() {
        // Adds this view's left offset so the result is in the parent's coordinates. Before layout
        // it is estimated from the layout params width and the stats container's right edge.
        if (warningButton.getRight() != 0) {
            return warningButton.getRight() + getLeft();
        }
        return warningButton.getLayoutParams().width +
                statsContainer.getRight() +
                getLeft();
    }


    protected void initViews(AttributeSet attrs) {
        setContent(R.layout.v_fast_analysis);
        statsContainer = findViewById(R.id.statsCont);
        heartRateText = findViewById(R.id.heartRate);

        hrvText = findViewById(R.id.hrv);
        warningButton = findViewById(R.id.warningBtn);

        heartRateHint = findViewById(R.id.heartRateHint);
        hrvHint = findViewById(R.id.hrvHint);

        warningButton.setVisibility(GONE);

        // Icon indexes 0–4 match the levels returned by hrvLevel.
        hrvIcons[0] = getResources().getDrawable(R.drawable.ic_hrv_normal);
        hrvIcons[1] = getResources().getDrawable(R.drawable.ic_hrv_yellow);
        hrvIcons[2] = getResources().getDrawable(R.drawable.ic_hrv_orange);
        hrvIcons[3] = getResources().getDrawable(R.drawable.ic_hrv_red);
        hrvIcons[4] = getResources().getDrawable(R.drawable.ic_hrv_purple);

        setGravity(Gravity.CENTER_VERTICAL);
        // Requires a LayoutTransition already set on this layout, because getLayoutTransition
        // returns null otherwise.
        getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        warningButton.setClickable(false);
        setOnClickListener(this);
        // The whole view stays unclickable until the warning button is shown.
        setClickable(false);

        Profile defaultProfile = ProfileManager.getInstance(
                getContext()
        ).getGuestProfile();
        new DataLoadTask(
                getContext(), defaultProfile, 3, 250, false, this
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Drawable highlighted = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_hr, null);
        // setCompoundDrawables does not size the drawable, so its bounds are set from its
        // intrinsic size first.
        highlighted.setBounds(
                0, 0, highlighted.getIntrinsicWidth(), highlighted.getIntrinsicHeight()
        );
        heartRateText.setCompoundDrawables(
                highlighted, null, null, null
        );
    }

    /**
     * May be called from any thread. Values are rounded, written as pending under lock, and shown
     * by updateRunnable on the handler's thread.
     */
    public void setStats(EstimateSnapshot st) {
        // Rounds to whole numbers, so 72.6 becomes 73. A change below rounding posts nothing.
        int hr = (int) Math.round(st.intervalRate);
        int hrv = (int) Math.round(st.estimatedRate);
        synchronized (lock) {
            // Also posts while hrv is at the warning level, so the warning can appear once its
            // gates open.
            if (hr != shownRate || hrv != shownHrv || hrv >= 250) {
                elapsedMs = st.timestamp;
                pendingRate = hr;
                pendingHrv = hrv;
                handler.post(updateRunnable);
            }
        }
    }

    Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {

            int shownHrv;
            int shownHr;

            int tempHr;
            int tempHrv;
            long sessionTime;
            // Read outside the lock: lastHrvLevel is only touched on this handler thread.
            int lastLevel = lastHrvLevel;

            synchronized (lock) {
                tempHr = pendingRate;
                tempHrv = pendingHrv;

                // The values shown before this update are kept for comparison, and the pending
                // values become the shown ones within the same lock.
                shownHr = FastAnalisysView.this.shownRate;
                shownHrv = FastAnalisysView.this.shownHrv;

                shownRate = pendingRate;
                FastAnalisysView.this.shownHrv = pendingHrv;
                sessionTime = elapsedMs;
            }

            // A rate of 0 or below clears the number and hides its hint.
            if (tempHr > 0) {
                if (tempHr != shownHr) {
                    heartRateText.setText(String.format(Locale.US, "%d", tempHr));
                    heartRateHint.setVisibility(View.VISIBLE);
                }
            } else {
                heartRateText.setText("");
                heartRateHint.setVisibility(View.INVISIBLE);
            }

            // HRV is hidden when the value is 0 or below, or when the app config turns HRV off.
            if (tempHrv > 0 && PetNetConfig.instance.isHrvEnabled()) {
                // The text and icon change only when the HRV value changed; the warning check
                // runs on every update.
                if (tempHrv != shownHrv) {
                    hrvText.setVisibility(View.VISIBLE);
                    hrvHint.setVisibility(View.VISIBLE);
                    hrvText.setText(String.format(Locale.US, "%d", tempHrv));

                    // For example, 300 is level 2, so the orange icon is set, but only when the
                    // level differs from the last one shown.
                    int level = hrvLevel(tempHrv);
                    if (lastLevel != level) {
                        lastHrvLevel = level;
                        hrvText.setCompoundDrawablesWithIntrinsicBounds(
                                hrvIcons[level], null, null, null
                        );
                    }
                }

                // The warning is considered only during a measurement whose snapshot timestamp has
                // reached 180000 ms, three minutes. Otherwise the button keeps its current state.
                if (measuring && sessionTime >= 180000) {

                    // 250 is still level 1 in hrvLevel but already triggers the warning. The
                    // visibility checks make each listener callback fire once per show or hide.
                    if (tempHrv >= 250 && warningButton.getVisibility() != View.VISIBLE) {
                        warningButton.setVisibility(View.VISIBLE);
                        setClickable(true);
                        if (warningListener != null) {
                            warningListener.onWarningShown();
                        }
                    } else if (tempHrv < 250 && warningButton.getVisibility() == View.VISIBLE) {
                        warningButton.setVisibility(View.GONE);
                        if (warningListener != null) {
                            warningListener.onWarningHidden();
                        }
                        setClickable(false);
                    }
                }
            } else {
                hrvHint.setVisibility(View.GONE);
                hrvText.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Clicks count only while the warning is visible.
        if (warningButton.getVisibility() == View.VISIBLE) {
            if (warningListener != null) {
                warningListener.onWarningClicked();
            }
        }
    }

    public void setWarningListener(WarningListener warningListener) {
        this.warningListener = warningListener;
    }

    public FastAnalisysView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public FastAnalisysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    /**
     * Thresholds are inclusive upper bounds: ≤120 is 0, ≤250 is 1, ≤400 is 2, ≤800 is 3, and
     * anything above is 4.
     */
    int hrvLevel(int hrv) {
        if (hrv <= 120) {
            return 0;
        } else if (hrv <= 250) {
            return 1;
        } else if (hrv <= 400) {
            return 2;
        } else if (hrv <= 800) {
            return 3;
        } else {
            return 4;
        }
    }


    public interface WarningListener {
        void onWarningShown();
        void onWarningClicked();
        void onWarningHidden();
    }
}
