/*
 * Drives an export form: it binds the profile form, the format radio group, the speed,
 * vertical-scale and quality spinners and the zip checkbox, and turns the chosen settings into a
 * PDF, EDF or MIT-BIH background task. export() validates the profile, builds the output file and
 * asks before overwriting. startExport() then launches the matching AsyncTask. The task reports
 * back through the implemented callback interfaces, and end results are posted via a Handler to
 * the ExportCallback owner. setDongle() must supply the recording before exporting, because file
 * building, analytics and size estimates read it.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.channel.ChannelState;
import ru.ixrevia.common.ChartDefaults;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.cardiogram.adapters.SpeedAdapter;
import ru.ixrevia.common.cardiogram.adapters.VoltageAdapter;
import ru.ixrevia.common.storage.ExportFile;
import ru.ixrevia.common.storage.edf.ExportTask;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.common.storage.pdfexport.PdfExportTask;
import ru.ixrevia.common.storage.pdfexport.PrintScaleCalculator;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.export.EcgBlockReader;
import ru.ixrevia.ecgdongle.export.EcgExportTask;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.ReportData;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.ProfileFormView;
import ru.ixrevia.ecgdongle.view.ViewHelper;
import ru.ixrevia.ecgdongle.view.card.ProfileCallback;
import ru.ixrevia.ecgdongle.view.model.ExportAction;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceInfo;

/**
 * Acts as the item-selection and checked-change listener for its own widgets and as the callback
 * target of all three export task types.
 */
class ExportController implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener,
                                  ExportTask.ExportCallback, PdfExportTask.ExportListener, EcgExportTask.ExportCallback {

    private final ViewGroup container;
    private final Context context;
    final ProfileFormView profileForm;
    private final View speedContainer;
    private final Spinner speedSpinner;
    private final Spinner qualitySpinner;
    private final View qualityContainer;
    private final View yScaleContainer;
    private final Spinner yScaleSpinner;
    private final CheckBox zipCheckbox;
    private final RadioButton pdfRadio;
    private final RadioButton edfRadio;
    private final RadioButton mitBihRadio;
    private final RadioGroup formatGroup;
    private final TextView expectedPdfSizeView;
    private final ExportCallback exportListener;
    /**
     * Bound to the looper of the thread that builds the controller, so posted runnables run there
     * rather than on the export task's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in startExport and cleared by onError, onEmpty and onSuccess; while true, export()
     * ignores further requests.
     */
    private boolean exporting;
    /**
     * Start time of the current export in milliseconds, used by onSuccess to scale the delay
     * before onFileSaved.
     */
    private long exportStartTime;
    private ProfileCallback cardListener;
    /**
     * Follows the checked radio; setFormat updates it, and file naming, the size estimate,
     * analytics and savePreferences read it.
     */
    private ExportFormat format = ExportFormat.Pdf;
    /**
     * Recording to export; null until setDongle, and while null the size estimate is skipped.
     */
    private ResearchStorage dongle;
    /**
     * Task of the running export, kept so cancelExport can cancel it; cleared when the task
     * reports an error, empty result or success.
     */
    private AsyncTask exportTask;

    ExportController(ViewGroup parent, ExportCallback exportCallback) {
        container = parent;
        context = parent.getContext();
        profileForm = parent.findViewById(R.id.formView);
        speedContainer = parent.findViewById(R.id.speedSpinnerContainer);
        speedSpinner = parent.findViewById(R.id.speedSpinner);
        qualitySpinner = parent.findViewById(R.id.qualitySpinner);
        qualityContainer = parent.findViewById(R.id.qualitySpinnerContainer);
        yScaleContainer = parent.findViewById(R.id.yScaleSpinnerContainer);
        yScaleSpinner = parent.findViewById(R.id.yScaleSpinner);
        zipCheckbox = parent.findViewById(R.id.zipItCheckbox);
        pdfRadio = parent.findViewById(R.id.pdfRadio);
        edfRadio = parent.findViewById(R.id.edfRadio);
        mitBihRadio = parent.findViewById(R.id.mitBihRadio);
        formatGroup = parent.findViewById(R.id.formatRadioGroup);
        expectedPdfSizeView = parent.findViewById(R.id.expectedPdfSizeView);
        exportListener = exportCallback;
        
        // PDF export is unavailable below API 19, so its radio is disabled there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            parent.findViewById(R.id.pdfRadio).setEnabled(false);

        profileForm.setProfile(PatientInfo.load(context));

        speedSpinner.setAdapter(new SpeedAdapter(context, ChartDefaults.speedOptions));
        // Speed starts at position 1 and the vertical scale at position 0 of their option lists.
        speedSpinner.setSelection(1);
        speedSpinner.setOnTouchListener(this::onSpinnerTouch);
        speedSpinner.setOnItemSelectedListener(this);

        yScaleSpinner.setAdapter(new VoltageAdapter(context, ChartDefaults.voltageScales));
        yScaleSpinner.setSelection(0);
        yScaleSpinner.setOnTouchListener(this::onSpinnerTouch);
        yScaleSpinner.setOnItemSelectedListener(this);

        final String[] qualities = context.getResources().getStringArray(R.array.quality);
        final ArrayAdapter<String> qualityAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, qualities);
        qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(qualityAdapter);
        qualitySpinner.setOnTouchListener(this::onSpinnerTouch);
        qualitySpinner.setOnItemSelectedListener(this);

        // Quality and zip are read under the same keys that savePreferences writes, so earlier
        // choices are restored here.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        qualitySpinner.setSelection(prefs.getInt("evh.quality", 0));
        zipCheckbox.setChecked(prefs.getBoolean("evh.zipIt", false));

        // The listener is attached before the PDF radio is checked, so a resulting state change
        // goes through onCheckedChanged.
        formatGroup.setOnCheckedChangeListener(this);
        final RadioButton checked = parent.findViewById(R.id.pdfRadio);
        checked.setChecked(true);
    }

    /**
     * Logs an "Export" analytics event with the format name as item name, the device address from
     * the stored channel state under "serialnum", and the client id only when non-empty; nothing
     * is logged when analytics is unavailable.
     */
    private void logExportEvent(final PatientInfo profile) {
        final FirebaseAnalytics analytics = TheApplicationEcgDongle.getAnalytics();
        if (analytics == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        if (format != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, format.name());
        else
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "export");
        final ChannelState state = dongle.loadConfig(context);
        if (state != null) {
            final DeviceInfo info = state.getDeviceInfo();
            if (info != null)
                bundle.putString("serialnum", info.getAddress());
        }
        if (profile.clientId != null && profile.clientId.length() > 0)
            bundle.putString("clientId", profile.clientId);
        analytics.logEvent("Export", bundle);
    }

    /**
     * Offers three choices for an existing output file: cancel drops the export, overwrite starts
     * it on the same path, and rename alters the file first.
     */
    private void confirmOverwrite(final DongleExportFile outFile, final PatientInfo profile) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.EcgDongle_AlertDialog);
        builder.setTitle(R.string.attention);
        builder.setMessage(context.getResources().getString(R.string.fileAlreadyExists, outFile.getPath()));
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
        builder.setPositiveButton(R.string.overwrite, (dialog, id) -> onOverwriteConfirmed(outFile, profile, dialog, id));
        builder.setNeutralButton(R.string.rename, (dialog, id) -> onRenameConfirmed(outFile, profile, dialog, id));
        builder.show();
    }

    /**
     * Notifies the owner first, then builds ReportData from the recording, profile, stored channel
     * state and report settings, and starts the task for the current format on the thread-pool
     * executor so it can run alongside other AsyncTasks.
     */
    private void startExport(final DongleExportFile outFile, final PatientInfo profile) {
        exportListener.onExportStarting(outFile, profile);
        final ChannelState state = dongle.loadConfig(context);
        final AppConfig appConfig = PetNetConfig.instance;
        final ReportData report = new ReportData(dongle, profile, state, appConfig.getReportSettings());
        report.setExporter(getSelectedQuality());
        // A missing birth date is passed on as an age of -1.
        if (profile.birthDate == null)
            report.setAge(-1);
        // Set before launch so a second export() is rejected and onSuccess can measure the
        // duration.
        exporting = true;
        exportStartTime = System.currentTimeMillis();
        switch (format) {
            case Pdf:
                // Only the PDF task takes speed, vertical scale and logo; EDF reads data through
                // an EcgBlockReader, and MIT-BIH takes the recording directly.
                exportTask = new PdfExportTask(context, report, dongle, outFile,
                        getSpeedValue(), getYScaleValue(), appConfig.getLogoResId(), this);
                break;
            case Edf:
                exportTask = new ExportTask(outFile, new EcgBlockReader(dongle, context, report), this);
                break;
            case MitBih:
                exportTask = new EcgExportTask(context, dongle,
                        outFile, report, this);
                break;
            default:
                break;
        }
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Computes the expected PDF size for the current speed and quality and shows it with a warning
     * icon and toast above 180. With fitSize, quality is stepped down via lower() while the
     * estimate exceeds 180. The spinner then moves to the quality that fit, or to the lowest one
     * reached. Does nothing unless PDF is selected and a recording is set.
     */
    private void updatePdfSizeEstimate(final boolean fitSize) {
        if (format != ExportFormat.Pdf || dongle == null) {
            return;
        }
        ExportSettings settings = getSelectedQuality();
        final int speed = getSpeedValue();
        PrintScaleCalculator calculator;
        float size;
        // A NullPointerException from the calculator is sent to the crash reporter and leaves the
        // displayed estimate unchanged.
        try {
            calculator = new PrintScaleCalculator(dongle, context);
            size = calculator.estimate(speed, settings);
        } catch (final NullPointerException e) {
            CrashReporter.report(e);
            return;
        }
        if (fitSize) {
            // Lower the quality until the estimate fits the limit.
            while (size > 180) {
                final ExportSettings lowered = settings.lower();
                if (lowered == null) {
                    // Lowest quality reached but still too large.
                    break;
                }
                settings = lowered;
                size = calculator.estimate(speed, settings);
            }
            // Identity comparison works because ExportSettings values are enum constants, and
            // spinner positions follow their ordinals as in getSelectedQuality.
            if (settings != getSelectedQuality())
                qualitySpinner.setSelection(settings.ordinal());
        }
        if (size > 180) {
            Toast.makeText(context, R.string.expectedPdfSizeTooLarge, Toast.LENGTH_SHORT).show();
            final Drawable icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(context.getResources(), R.drawable.ic_warning_red_500_24dp, null);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            expectedPdfSizeView.setCompoundDrawables(null, null, icon, null);
        } else
            expectedPdfSizeView.setCompoundDrawables(null, null, null, null);
        // Rounds to one decimal: 123.46 becomes 1234.6, rounds to 1235, and divides back to 123.5.
        final float rounded = (float) Math.round(size * 10) / 10;
        final String text = context.getResources().getString(R.string.expectedPdfSize, rounded);
        expectedPdfSizeView.setText(text);
    }

    /**
     * Position 0 yields 0; any other position p reads voltageScales[p - 1], so position 2 gives
     * voltageScales[1].
     */
    private float getYScaleValue() {
        final int item = yScaleSpinner.getSelectedItemPosition();
        return item == 0 ? 0 : ChartDefaults.voltageScales[item - 1];
    }

    /**
     * Positions index speedOptions directly, the same array the adapter was built from.
     */
    private int getSpeedValue() {
        return ChartDefaults.speedOptions[speedSpinner.getSelectedItemPosition()];
    }

    /**
     * Quality positions map to ExportSettings by ordinal, so the quality string array and the enum
     * must keep the same order.
     */
    private ExportSettings getSelectedQuality() {
        return ExportSettings.values()[qualitySpinner.getSelectedItemPosition()];
    }

    /**
     * Asks the media scanner to index the file; onSuccess runs this at 700 ms.
     */
    private void scanFileEarly(final ExportFile outFile) {
        MediaScannerConnection.scanFile(context, new String[] {outFile.getAbsolutePath()}, null, null);
    }

    /**
     * The cast relies on onSuccess receiving the DongleExportFile that startExport handed to the
     * task.
     */
    private void notifyFileReady(final ExportFile outFile) {
        exportListener.onFileSaved((DongleExportFile) outFile);
    }

    /**
     * Second scan of the same file, posted 10 s after success.
     */
    private void scanFileLate(final ExportFile outFile) {
        MediaScannerConnection.scanFile(context, new String[] {outFile.getAbsolutePath()}, null, null);
    }

    private void reportError(final Exception e) {
        exportListener.onError(e);
    }

    private void onOverwriteConfirmed(final DongleExportFile outFile,
                                      final PatientInfo profile,
                                      final DialogInterface dialog,
                                      final int which) {
        // The existing path is kept, so the task writes over the file.
        startExport(outFile, profile);
    }

    private void onRenameConfirmed(final DongleExportFile outFile,
                                   final PatientInfo profile,
                                   final DialogInterface dialog,
                                   final int which) {
        // makeUnique is called on the same file object before it reaches the task.
        outFile.makeUnique();
        startExport(outFile, profile);
    }

    /**
     * Restores widget state saved by saveState under the "evh." keys; a null bundle leaves the
     * defaults. Spinners are set without animation. The format is stored as the checked radio id:
     * 0 is skipped, and an id that resolves to no Checkable view is ignored.
     */
    public void restoreState(final Bundle state) {
        if (state == null) {
            return;
        }
        profileForm.restoreState(state);
        speedSpinner.setSelection(state.getInt("evh.speed"), false);
        qualitySpinner.setSelection(state.getInt("evh.quality"), false);
        yScaleSpinner.setSelection(state.getInt("evh.vScale"), false);
        zipCheckbox.setChecked(state.getBoolean("evh.zipIt"));
        final int checkedRadioId = state.getInt("evh.format");
        if (checkedRadioId != 0) {
            final View view = container.findViewById(checkedRadioId);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(true);
            }
        }
    }

    /**
     * Stores positions, not values, so restoring depends on the option arrays keeping their order.
     */
    public void saveState(final Bundle state) {
        profileForm.saveState(state);
        state.putInt("evh.speed", speedSpinner.getSelectedItemPosition());
        state.putInt("evh.quality", qualitySpinner.getSelectedItemPosition());
        state.putInt("evh.format", formatGroup.getCheckedRadioButtonId());
        state.putInt("evh.vScale", yScaleSpinner.getSelectedItemPosition());
        state.putBoolean("evh.zipIt", zipCheckbox.isChecked());
    }

    /**
     * Quality is remembered only while PDF is selected and zip only for PDF or EDF, the formats in
     * which setFormat shows those controls.
     */
    public void savePreferences(final SharedPreferences.Editor prefsEditor) {
        if (format == ExportFormat.Pdf)
            prefsEditor.putInt("evh.quality", qualitySpinner.getSelectedItemPosition());
        if (format == ExportFormat.Pdf || format == ExportFormat.Edf)
            prefsEditor.putBoolean("evh.zipIt", zipCheckbox.isChecked());
    }

    /**
     * Applies the format's mode to the profile form and shows or hides controls: PDF shows all and
     * refits the size estimate, EDF keeps only the zip checkbox, MIT-BIH hides them all. It also
     * checks the matching radio, so direct calls keep the group in step. Subclasses override it to
     * adjust the form after this call.
     */
    protected void setFormat(final ExportFormat format) {
        this.format = format;
        switch (format) {
            case Pdf:
                profileForm.setMode(ExportAction.ExportToPDF);
                speedContainer.setVisibility(View.VISIBLE);
                qualityContainer.setVisibility(View.VISIBLE);
                yScaleContainer.setVisibility(View.VISIBLE);
                zipCheckbox.setVisibility(View.VISIBLE);
                expectedPdfSizeView.setVisibility(View.VISIBLE);
                updatePdfSizeEstimate(true);
                pdfRadio.setChecked(true);
                break;
            case Edf:
                profileForm.setMode(ExportAction.ExportToEDF);
                speedContainer.setVisibility(View.GONE);
                yScaleContainer.setVisibility(View.GONE);
                qualityContainer.setVisibility(View.GONE);
                zipCheckbox.setVisibility(View.VISIBLE);
                expectedPdfSizeView.setVisibility(View.GONE);
                edfRadio.setChecked(true);
                break;
            case MitBih:
                profileForm.setMode(ExportAction.ExportToMitBih);
                speedContainer.setVisibility(View.GONE);
                qualityContainer.setVisibility(View.GONE);
                yScaleContainer.setVisibility(View.GONE);
                zipCheckbox.setVisibility(View.GONE);
                expectedPdfSizeView.setVisibility(View.GONE);
                mitBihRadio.setChecked(true);
                break;
            default:
                break;
        }
    }

    public void setCardListener(final ProfileCallback listener) {
        cardListener = listener;
    }

    /**
     * With a recording present the PDF estimate can be computed, so it is recomputed here with
     * quality fitting.
     */
    public void setDongle(final ResearchStorage dongle) {
        this.dongle = dongle;
        updatePdfSizeEstimate(true);
    }

    /**
     * Showing re-runs setFormat so that only the current format's controls reappear and the PDF
     * estimate is refitted; any other value is applied to every control.
     */
    public void applyVisibility(final int visibility) {
        profileForm.setVisibility(visibility);
        formatGroup.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            setFormat(format); // hide some elements
        } else {
            speedContainer.setVisibility(visibility);
            qualityContainer.setVisibility(visibility);
            zipCheckbox.setVisibility(visibility);
            expectedPdfSizeView.setVisibility(visibility);
            yScaleContainer.setVisibility(visibility);
        }
    }

    @Override
    public void onError(final Exception e) {
        // Error, empty and success each clear the exporting flag and task reference before
        // notifying, so a new export can start from the owner's callback.
        exporting = false;
        exportTask = null;
        handler.post(() -> reportError(e));
    }

    @Override
    public void onEmpty() {
        exporting = false;
        exportTask = null;
        handler.post(exportListener::onDone);
    }

    /**
     * The media scan is posted at 700 ms, onFileSaved at 700 ms plus the export time clamped to
     * 300–700 ms, and a second scan at 10 s. A 150 ms export notifies at 1000 ms, a 2 s export at
     * 1400 ms.
     */
    @Override
    public void onSuccess(ExportFile outFile) {
        final long finishTime = System.currentTimeMillis();
        final long past = finishTime - exportStartTime;
        final long delay = Math.max(300L, Math.min(700L, past));
        exporting = false;
        exportTask = null;
        handler.postDelayed(() -> scanFileEarly(outFile), 700);
        handler.postDelayed(() -> notifyFileReady(outFile), 700 + delay);
        handler.postDelayed(() -> scanFileLate(outFile), 10_000);
    }

    /**
     * Page and fraction progress are forwarded directly, without posting through the handler.
     */
    @Override
    public void onProgress(final int page, final int total) {
        exportListener.onPageProgress(page, total);
    }

    @Override
    public void onProgress(final float exportedFraction) {
        exportListener.onProgress(exportedFraction);
    }

    /**
     * Requests interruption of an unfinished task and returns true; returns false when there is no
     * task or it has finished.
     */
    public boolean cancelExport() {
        if (exportTask != null && exportTask.getStatus() != AsyncTask.Status.FINISHED) {
            exportTask.cancel(true);
            return true;
        } else
            return false;
    }

    /**
     * Starts an export from the current form; it is ignored while exporting, when validation fails
     * or when no profile results. The profile goes to the card listener and the event is logged.
     * The output file is a local DongleExportFile when ftpConfig is null, otherwise an
     * ExportToFtpFile with those settings. An existing file opens the overwrite dialog instead of
     * starting directly.
     */
    public void export(final FtpConfig ftpConfig) {
        if (exporting || !profileForm.isValid(true)) {
            return;
        }
        final PatientInfo profile = profileForm.getProfile();
        if (profile == null) {
            return;
        }
        if (cardListener != null) {
            cardListener.onProfileChosen(profile);
        }
        logExportEvent(profile);
        final boolean zipIt = zipCheckbox.isChecked();
        final DongleExportFile outFile;
        if (ftpConfig == null) {
            outFile = new DongleExportFile(dongle, profile, format, zipIt);
        } else {
            outFile = new ExportToFtpFile(dongle, profile, ftpConfig,
                    format, zipIt);
        }
        if (outFile.exists()) {
            confirmOverwrite(outFile, profile);
        } else {
            startExport(outFile, profile);
        }
    }

    /**
     * Hides the keyboard when a finger lifts from a spinner; returning false leaves the event to
     * the spinner.
     */
    public boolean onSpinnerTouch(final View spinner, final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            ViewHelper.hideKeyboard(spinner);
        }
        return false;
    }

    public boolean isFormVisible() {
        return profileForm.getVisibility() == View.VISIBLE;
    }

    /**
     * Notifies the owner of every group change before mapping the checked id to a format; unknown
     * ids change nothing else.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        exportListener.onSelectionChanged();
        switch (checkedId) {
            case R.id.pdfRadio:
                setFormat(ExportFormat.Pdf);
                break;
            case R.id.edfRadio:
                setFormat(ExportFormat.Edf);
                break;
            case R.id.mitBihRadio:
                setFormat(ExportFormat.MitBih);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view,
                               final int position, final long id) {
        // Only speed and quality feed the estimate; fitSize is false here, so the user's quality
        // choice is kept and only flagged when too large.
        if (parent == qualitySpinner || parent == speedSpinner)
            updatePdfSizeEstimate(false);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    /**
     * Receives export lifecycle events; onDone, onError and onFileSaved arrive on the handler's
     * thread.
     */
    public interface ExportCallback {
        void onPageProgress(int currentPage, int totalPages);

        void onExportStarting(DongleExportFile file, PatientInfo profile);

        void onDone();

        void onError(Exception e);

        void onFileSaved(DongleExportFile file);

        void onSelectionChanged();

        void onProgress(float exportedFraction);
    }
}
