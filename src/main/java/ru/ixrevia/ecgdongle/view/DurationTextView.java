/*
 * Shows the elapsed time of a ResearchController as mm:ss, next to an animated drawable. The
 * drawable is built on a background pool thread and then attached through the handler. Animation
 * durations and the running state set before it arrives are stored and applied when it is
 * attached. startTimer begins a tick loop that polls the controller every 100 ms. reset clears the
 * controller, and the loop stops on its next tick.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.view.drawable.AnimatedTimeDrawable;

public class DurationTextView extends AppCompatTextView {

    /**
     * Bound to the looper of the thread that constructs the view. Attaching the drawable and every
     * timer tick run on that thread.
     */
    private final Handler handler = new Handler();
    private AnimatedTimeDrawable drawable;
    private int startDuration, middleDuration, endDuration;
    private ResearchController measurement;
    private int lastSeconds = 0;
    private boolean running = false;

    public DurationTextView(Context context) {
        this(context, null);
    }

    private void attachDrawable(AnimatedTimeDrawable drawable) {
        this.drawable = drawable;
        setCompoundDrawables(drawable, null, null, null);
        // A startDuration of 0 means no durations were set before the drawable was attached.
        if (startDuration != 0) {
            this.drawable.setDurations(startDuration, middleDuration, endDuration);
        }
        // Catches up with a startTimer call made before the drawable was ready.
        if (running) {
            this.drawable.start();
        }
    }

    private void createDrawable(Context context) {
        AnimatedTimeDrawable drawable = new AnimatedTimeDrawable(context);
        handler.post(() -> attachDrawable(drawable));
    }

    private void loadDrawable() {
        final Context context = getContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            createDrawable(context);
        });
    }

    public void startTimer(ResearchController measurement) {
        setVisibility(VISIBLE);
        this.measurement = measurement;
        // Runs the first tick at once; each tick then posts the next one.
        tickRunnable.run();
        running = true;
        if (drawable != null) {
            // In the first second of a measurement the animation restarts from the beginning.
            // Later calls only start it if it is stopped.
            if (measurement.getElapsedValue() < 1000) {
                drawable.stop();
                drawable.start();
            } else if (!drawable.isRunning()) {
                drawable.start();
            }
        }
    }

    public void reset() {
        setText("00:00");
        running = false;
        lastSeconds = 0;
        if (drawable != null) {
            drawable.stop();
        }
        // With no controller, the next tick returns without posting again, which ends the loop.
        measurement = null;
    }

    public void setTimeAnimationDurations(int start, int middle, int end) {
        startDuration = start;
        middleDuration = middle;
        endDuration = end;
        if (drawable != null)
            drawable.setDurations(start, middle, end);
    }


    public DurationTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText("00:00");
        loadDrawable();
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (measurement == null) {
                return;
            }
            // Text changes only when the whole-second count changes. For 125000 ms, seconds = 125,
            // giving m = 2 and s = 5, shown as "02:05". Minutes are not capped, so 3600 s shows as
            // "60:00".
            final int seconds = measurement.getElapsedValue() / 1000;
            if (seconds >= 0 && seconds != lastSeconds) {
                lastSeconds = seconds;
                int s = seconds % 60;
                int m = seconds / 60;
                String timerText = String.format(Locale.US, "%02d:%02d", m, s);

                setText(timerText);

            }
            handler.postDelayed(this, 100);
        }
    };
}
