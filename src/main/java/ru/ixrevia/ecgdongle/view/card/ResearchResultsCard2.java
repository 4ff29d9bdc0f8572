/*
 * Card that shows a research's duration, average heart rate and stress level, with a warning when
 * stress is high. It runs two background paths. The constructor starts a DataLoadTask for the
 * guest profile, whose onResult may show a hint. setResearch stores the research and reads the
 * metadata of its first event file on a pool thread, then posts bindData to the main looper.
 * bindData reads the research field, which setResearch sets before loading starts.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.channel.ChannelState;

import java.util.Locale;

import ru.rentavex.view.SmoothResizeTextView;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.common.rhythm.estimate.DistressMessages;
import ru.ixrevia.common.ecg.wavelet.RunSummary;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.DataLoadTask;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.petnet.R;

public class ResearchResultsCard2 extends FrameLayout implements DataLoadTask.OnResultListener {

    TextView titleView;
    TextView durationView;
    TextView hrView;
    TextView stressLevelView;
    View researchStatsLevelView;

    SmoothResizeTextView researchInfo;
    ViewGroup warningLayout;
    SmoothResizeTextView warningText;
    LinearLayout buttonsContainer;

    private MetadataLoader researchData;

    Research research;

    public ResearchResultsCard2(Context context) {
        this(context, null);
    }

    public ResearchResultsCard2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResearchResultsCard2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }


    private void initViews() {
        inflate(getContext(), R.layout.c_research_results2, this);
        titleView = findViewById(R.id.titleView);
        durationView = findViewById(R.id.durationView);
        hrView = findViewById(R.id.hrView);
        stressLevelView = findViewById(R.id.stressLevelView);
        researchStatsLevelView = findViewById(R.id.researchStatsLevelView);
        researchInfo = findViewById(R.id.researchInfo);
        buttonsContainer = findViewById(R.id.buttonsContainer);
        warningLayout = findViewById(R.id.warningLayout);
        warningText = findViewById(R.id.warningText);
        setBackgroundColor(getResources().getColor(R.color.bgWhite));
        // Whether the research info line is shown is fixed at construction from the app
        // configuration.
        researchInfo.setVisibility(PetNetConfig.instance.isResearchInfoEnabled() ? VISIBLE : GONE);
        ProfileManager pm = ProfileManager.getInstance(getContext());
        Profile profile = pm.getGuestProfile();
        // Results of this task come back through onResult on this card.
        DataLoadTask loader = new DataLoadTask(getContext(), profile, 3, 250, true, this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDataReady(MetadataLoader dataFileLoader) {
        bindData(dataFileLoader);
    }

    /**
     * Runs on a pool thread. If reading the metadata fails, the error is logged and the thread
     * pauses 500 ms on this card's monitor, then returns without posting anything and without a
     * retry.
     */
    private void loadData(RecordFile dataFile) {
        MetadataLoader dl = null;
        try {
            dl = new MetadataLoader(dataFile);
        } catch (Exception e) {
            Log.e("EcgDongle", "doInBackground: ", e);
            try {
                synchronized (this) {
                    this.wait(500L);
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        if (dl != null) {
            final MetadataLoader _dl = dl;
            // bindData changes views, so it is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> onDataReady(_dl));
        }
    }


    private void bindData(MetadataLoader data) {
        this.researchData = data;
        // Without metadata, the views keep their current content.
        if (researchData.getMetadata() == null) return;
        final Resources resources = getResources();
        final Locale locale = resources.getConfiguration().locale;

        ChannelState state = research.loadConfig(getContext());
        if (state != null) {
            if (state.isDiscarded()) {
                titleView.setText(R.string.demoResearch);
            }
        }
        durationView.setText(resources.getString(R.string.durationAt, research.getFormattedDuration(resources)));

        if (data.getChannelInfos() != null) {
            RunSummary[] hrvStats = (data.getChannelInfos());
            // Exactly one RunSummary is required; any other count throws IllegalStateException on
            // the main thread. Its average is shown with no decimals, so 72.6 becomes "73".
            if (hrvStats.length != 1) {
                throw new IllegalStateException("should be only one HRV stat");
            }
            hrView.setText(String.format(locale, "%.0f", hrvStats[0].average));
        }

        if (PetNetConfig.instance.isStressEnabled()) {
            // Stress is truncated to int before the threshold check: 119.9 becomes 119 and shows
            // no warning, while 120 shows the warning and colours the stats view.
            int stressLvl = (int) data.getMetadata().stress;
            String stressLabel = DistressMessages.detailedDistressLabel(stressLvl, getContext());
            stressLevelView.setText(stressLabel);

            if (stressLvl >= 120) {
                warningLayout.setVisibility(VISIBLE);
                int color = 0xffffb240;
                researchStatsLevelView.setBackgroundColor(color);
            } else {
                warningLayout.setVisibility(GONE);
            }
            if (warningLayout.getVisibility() == VISIBLE) {
                warningText.setTextAnimated(R.string.stableHighStressHint);
            }
        } else {
            // With stress disabled, the title is hidden and its text is shown in the stress field
            // instead.
            titleView.setVisibility(GONE);
            stressLevelView.setText(titleView.getText());
            warningLayout.setVisibility(GONE);
        }
    }


    @Override
    public void onResult(boolean hint, boolean calcStarted) {
        if (hint) {
            warningLayout.setVisibility(VISIBLE);
            if (calcStarted) {
                warningText.setText(R.string.stableHighStressHint);
            } else {
                warningText.setText(R.string.saveDongleResearchHighStressHint);
            }
        }
    }

    void startLoading(final RecordFile dataFile) {
        Runnable task = () -> {
            loadData(dataFile);
        };
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    public void setResearch(Research research, Payment payment, PatientInfo patientInfo) {
        // Only a research with at least one event file is stored and loaded. Otherwise the field
        // keeps its previous value and nothing loads.
        if (research != null && research.getEvents().size() != 0) {
            this.research = research;
            startLoading(research.getEvents().get(0));
        }
    }
}
