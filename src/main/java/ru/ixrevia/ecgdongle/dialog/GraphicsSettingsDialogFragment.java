/*
 * Dialog fragment for choosing an EGL configuration and a quality level, and for writing a
 * graphics report. newInstance packs the current config, the list of configs, the level and a
 * sender into the arguments; onCreate unpacks them and onViewCreated fills two spinners from them.
 * Each spinner change after a short delay sends a SelectedConfig with save false. Save sends one
 * with save true and then cancels, and Report writes the current state on a pool thread. The
 * chosen config, the level and the running flag are shared between these handlers and the report
 * thread.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.android.grafika.gles10.EglConfigInfo;

import common.ui.dialog.BaseDialogFragment;

import ru.ixrevia.common.cardiogram.gl.GlConfig;
import ru.ixrevia.common.labels.LabelSource;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.util.GlReportWriter;
import ru.ixrevia.petnet.R;

public class GraphicsSettingsDialogFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    private EglConfigInfo selectedConfig;
    private EglConfigInfo[] configs;
    private int logLevel;
    private ViewGroup rootView;
    private Spinner openGlSpinner;
    private RoutableMessageIntentShooter<SelectedConfig> sender;

    /**
     * Set while a report is being written; volatile because it is cleared on the pool thread and
     * read on the main thread.
     */
    private volatile boolean running;
    private final LabelSource labelSource = new LabelSource();
    private Spinner qualitySpinner;

    private void onReportClicked(View v) {
        // A second click while a report is running is ignored.
        if (running) return;
        else running = true;
        // The application context outlives this fragment, so the background task holds no activity
        // context.
        final Context ctx = v.getContext().getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()->generateReport(ctx));
    }
    private void onSaveClicked(View v) {

        // With no configs there is nothing to send, but cancel is still called.
        if (configs != null && configs.length != 0) {
            // Reads both spinners directly instead of relying on onItemSelected, whose listeners
            // are attached only after a delay.
            int selectedIndex = openGlSpinner.getSelectedItemPosition();
            selectedConfig = configs[selectedIndex];
            logLevel = qualitySpinner.getSelectedItemPosition();
            Context ctx = v.getContext();
            SelectedConfig msg =
                    new SelectedConfig(selectedConfig,
                            selectedIndex,
                            logLevel,
                            true);
            sender.sendMessage(ctx, msg);
        }
        cancel();
    }

    /**
     * Linear search by equals; returns 0 when no config was preselected or it is not in the list.
     * For example, a preselected config missing from three configs gives index 0.
     */
    private int findSelectedIndex() {
        if (selectedConfig != null) {

            for (int i = 0; i < configs.length; i++) {
                if (selectedConfig.equals(configs[i]))
                    return i;
            }
        }
        return 0;
    }

    /**
     * Runs on a pool thread and reads the fields as they stand at that moment; the quality level
     * is passed as the config index. Clearing running last allows the next report click.
     */
    private void generateReport(Context context) {
        String log = labelSource.getLabel();
        GlReportWriter writer = new GlReportWriter(context);
        writer.setConfigs(configs);
        writer.setSelectedConfig(selectedConfig);
        writer.setLog(log);
        writer.setConfigIndex(logLevel);
        writer.writeReport();
        running = false;
    }
    private void onCloseClicked(View v) {
        cancel();
    }

    private void listenToSpinners() {
        openGlSpinner.setOnItemSelectedListener(this);
        qualitySpinner.setOnItemSelectedListener(this);
    }

    public static GraphicsSettingsDialogFragment newInstance(FragmentManager manager,
            EglConfigInfo selectedConfig,
            EglConfigInfo[] configs,
            int logLevel,
            RoutableMessageIntentShooter<SelectedConfig> sender) {
        GraphicsSettingsDialogFragment f = new GraphicsSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("config", selectedConfig);
        args.putParcelableArray("configs", configs);
        args.putInt("log", logLevel);
        args.putParcelable("sender", sender);
        f.setArguments(args);
        if (!f.tryShow(manager)) {
            return null;
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sender = args.getParcelable("sender");
            selectedConfig = args.getParcelable("config");
            logLevel = args.getInt("log");
            // Unparcelled arrays may come back typed as Parcelable[], which cannot be cast to
            // EglConfigInfo[], so the elements are copied into a new array. A null array becomes
            // empty.
            Parcelable[] parcelables = args.getParcelableArray("configs");
            if (parcelables == null) {
                this.configs = new EglConfigInfo[0];
            }
            else if (parcelables instanceof EglConfigInfo[]) //noinspection RedundantCast
                this.configs = (EglConfigInfo[])parcelables;
            else {
                this.configs = new EglConfigInfo[parcelables.length];
                // arraycopy type-checks each element and throws ArrayStoreException for any that
                // is not an EglConfigInfo.
                System.arraycopy(parcelables, 0, this.configs, 0, this.configs.length);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_graphics_settings, container, false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Either spinner triggers this, and both are re-read so the message always carries the
        // current pair. A negative position means the config spinner has no selection, so nothing
        // is sent.
        int selectedIndex = openGlSpinner.getSelectedItemPosition();
        if (selectedIndex < 0) return;
        selectedConfig = configs[selectedIndex];
        logLevel = qualitySpinner.getSelectedItemPosition();
        Context ctx = view.getContext();
        // save false tells these change messages apart from the one sent by Save.
        SelectedConfig msg =
                new SelectedConfig(selectedConfig,
                        selectedIndex,
                        logLevel,
                        false);
        sender.sendMessage(ctx, msg);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) dialog.setTitle("Graphics settings");
        rootView = (ViewGroup)view;
        openGlSpinner = rootView.findViewById(R.id.OpenGLModeSpinner);
        qualitySpinner = rootView.findViewById(R.id.graphicsQualitySpinner);
        rootView
                .findViewById(R.id.reportButton)
                .setOnClickListener(this::onReportClicked);
        rootView
                .findViewById(R.id.saveButton)
                .setOnClickListener(this::onSaveClicked);
        rootView
                .findViewById(R.id.closeButton)
                .setOnClickListener(this::onCloseClicked);

        // Rows show each config's summary in list order, so row i maps to configs[i] in the
        // handlers.
        String[] labels = new String[configs.length];
        for (int i = 0; i < configs.length; i++) {
            labels[i] = configs[i].toSummaryString();

        }
        ArrayAdapter<String>
                dataAdapter =
                new ArrayAdapter<>(rootView.getContext(),
                        android.R.layout.simple_spinner_item,
                        labels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        openGlSpinner.setAdapter(dataAdapter);
        // false skips the selection animation; the position comes from findSelectedIndex.
        openGlSpinner.setSelection(findSelectedIndex(), false);
        String[]
                qualityLevels =
                new String[]{"Best", "Good", "Simple", "Low", "Special", "Unknown"};
        ArrayAdapter<String>
                qualityArrayAdapter =
                new ArrayAdapter<>(rootView.getContext(),
                        android.R.layout.simple_spinner_item,
                        qualityLevels);
        qualityArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(qualityArrayAdapter);
        qualitySpinner.setSelection(logLevel, false);
        // listeners are attached later so the initial selections are not reported
        new Handler().postDelayed(()->listenToSpinners(), 1000L);
    }

    /**
     * Parcelable GlConfig that adds the save flag, so the receiver can tell a confirmed choice
     * from a change.
     */
    public static class SelectedConfig extends GlConfig {

        /**
         * Required for unparcelling; it rebuilds instances through the parcel constructor.
         */
        public static final Parcelable.Creator<SelectedConfig>
                CREATOR =
                new Parcelable.Creator<SelectedConfig>() {
                    @Override
                    public SelectedConfig createFromParcel(Parcel in) {
                        return new SelectedConfig(in);
                    }

                    @Override
                    public SelectedConfig[] newArray(int size) {
                        return new SelectedConfig[size];
                    }
                };
        public final boolean save;

        public SelectedConfig(EglConfigInfo selectedConfig,
                int selectedIndex,
                int logLevel,
                boolean save) {
            super(selectedConfig, selectedIndex, logLevel);
            this.save = save;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the base fields, so the parcel constructor must read it after
            // super(in), in the same order.
            dest.writeInt(save ? 1 : 0);
        }

        protected SelectedConfig(Parcel in) {
            super(in);
            int i = in.readInt();
            // Any value other than 1 reads as false.
            save = i == 1;
        }
    }
}
