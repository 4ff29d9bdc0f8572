package ru.ixrevia.ecgdongle.fragment.research;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.channel.SessionState;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.ComputedLeadSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import com.android.grafika.gles10.EglConfigInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.ecgdongle.FileProviderRoots;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.status.DongleMonitor;
import ru.ixrevia.ecgdongle.status.HeartRateView;
import ru.ixrevia.ecgdongle.ui.DeviceInfoDialog;
import ru.ixrevia.ecgdongle.ui.cards.ResearchResultsFragment;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.demo.LoopSignalSource;

/**
 * Live research on the app's demo device, reached from the app's start: the detection page's
 * fake-device handler (its button is hidden in this build, isFakeDeviceEnabled is false), the
 * research page, the bound foreground service and the recording threads.
 */
@RunWith(RobolectricTestRunner.class)
public class ResearchFragmentTest {

    private ActivityController<MainActivityEcgStick> activityController;
    private MainActivityEcgStick activity;
    private ServiceController<DongleResearchService> service;

    /** The service keeps the running research in a static field; a test left unfinished must not leak it. */
    @After
    public void forgetActiveResearch() throws Exception {
        // Stops the demo stream and, through the terminated research, the detector threads.
        ResearchController running = service == null ? null : (ResearchController) service.get().getController();
        if (running != null) {
            running.stopScanning();
            idle(0);
        }
        Field active = DongleResearchService.class.getDeclaredField("activeController");
        active.setAccessible(true);
        active.set(null, null);
    }

    private ResearchFragment startDemoResearch() {
        activityController = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        activity = activityController.get();
        idle(0);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds nothing by itself: the service is created here and its binder handed out.
        service = Robolectric.buildService(DongleResearchService.class).create();
        Intent bind = new Intent(app, DongleResearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DongleResearchService.class), service.get().onBind(bind));
        DongleDetectionFragment detection = (DongleDetectionFragment) current();
        detection.onClick(detection.getView().findViewById(R.id.startFakeDeviceBtn));
        idle(1000);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(DongleResearchService.class.getName(), started.getComponent().getClassName());
        return (ResearchFragment) current();
    }

    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Advances the clock in small steps, so the demo and detector threads keep up. */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(3);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void demoResearchRecordsFinishesAndOpensResults() throws Exception {
        ResearchFragment page = startDemoResearch();
        ResearchController controller = page.researchModel.researchSession;
        assertNotNull(controller);
        assertTrue(controller.isFakeDevice());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        TextView mainButton = page.getView().findViewById(R.id.mainBtn);
        mainButton.performClick();
        idle(20000);
        assertTrue(controller.isDataReady());
        assertFalse("30 s minimum not reached after 20 s", controller.isMinDurationReached());
        // 30 s of stream; the demo thread may lag behind the clock on a slow machine.
        for (int i = 0; i < 300 && !controller.isMinDurationReached(); i++) {
            idle(100);
            sleep(5);
        }
        assertTrue(controller.isMinDurationReached());
        idle(1000);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("100"));

        mainButton.performClick();
        // The saver thread finishes the archive in real time (it waits 200 ms before the scan).
        for (int i = 0; i < 50 && !(current() instanceof ResearchResultsFragment); i++) {
            idle(100);
            sleep(20);
        }
        assertTrue(current() instanceof ResearchResultsFragment);

        File dir = new File(controller.getRecord().getEvents().get(0).getFilePath()).getParentFile();
        try (ZipFile zip = new ZipFile(new File(dir, "research.zip"))) {
            String header = read(zip.getInputStream(zip.getEntry("research.hea")));
            assertTrue(header, header.startsWith("research 2 1000 "));
            assertTrue(zip.getEntry("research.dat").getSize() > 30 * 1000 * 2 * 2);
            JSONObject summary = new JSONArray(read(zip.getInputStream(zip.getEntry("analysis.json")))).getJSONObject(0);
            assertTrue(summary.getBoolean("reg"));
            assertEquals(100, summary.getDouble("max"), 2);
            // the demo loop's true rate: every beat is found
            assertEquals(summary.toString(), 100, summary.getDouble("avg"), 1);
        }

        // Read back, the record is the demo device's stream from the research's first chunk on.
        LoopSignalSource stream = new LoopSignalSource(activity, controller.getCardiogram());
        stream.start();
        Field first = ResearchController.class.getDeclaredField("startSample");
        first.setAccessible(true);
        for (int n = 1; n < first.getInt(controller); n++) {
            stream.nextChunk();
        }
        ClosableIterator<CombinedSignal> records = ((ResearchStorage) controller.getRecord()).openRecords();
        int blocks = 0;
        for (; records.hasNext(); blocks++) {
            int[][] stored = records.next().getBuffer();
            int[][] streamed = stream.nextChunk().getBuffer();
            assertArrayEquals("lead II, block " + blocks, streamed[0], stored[0]);
            assertArrayEquals("lead III, block " + blocks, streamed[1], stored[1]);
        }
        records.close();
        assertTrue(String.valueOf(blocks), blocks >= 300);
    }

    @Test
    public void chunkPastMaximumDurationFinishesResearch() {
        ResearchFragment page = startDemoResearch();
        ResearchController controller = page.researchModel.researchSession;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        page.getView().findViewById(R.id.mainBtn).performClick();
        for (int i = 0; i < 50 && controller.getController().getStatus() != SessionState.Saving; i++) {
            idle(100);
            sleep(5);
        }
        assertTrue(controller.isDataReady());
        assertEquals(SessionState.Saving, controller.getController().getStatus());

        // A chunk 600 s (6000 chunks of 100 ms) past the start reaches the maximum duration.
        ComputedLeadSignal late = new ComputedLeadSignal(2, 100, null);
        late.setConfig(controller.getCardiogram());
        late.setMode(7000);
        late.setIndex(7000);
        controller.attachListener(late);
        for (int i = 0; i < 50 && controller.getController().getStatus() != SessionState.Finished; i++) {
            idle(100);
            sleep(20);
        }
        assertEquals(SessionState.Finished, controller.getController().getStatus());
        // The same chunk is past the minimum too, and the finished record is stored.
        assertTrue(controller.isMinDurationReached());
        assertTrue(new File(new File(controller.getRecord().getEvents().get(0).getFilePath()).getParentFile(), "research.zip").length() > 0);
    }

    @Test
    public void recordClickBeforeMinimumResetsAndBackTerminates() {
        ResearchFragment page = startDemoResearch();
        ResearchController controller = page.researchModel.researchSession;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        View mainButton = page.getView().findViewById(R.id.mainBtn);
        mainButton.performClick();
        for (int i = 0; i < 50 && controller.getController().getStatus() != SessionState.Saving; i++) {
            idle(100);
            sleep(5);
        }
        assertTrue(controller.isDataReady());

        // Before the minimum duration the same button resets the research: the record is closed.
        mainButton.performClick();
        idle(500);
        assertFalse(controller.isDataReady());
        assertFalse(controller.isMinDurationReached());

        // Back terminates the research; the service drops it and the start page returns.
        activity.onBackPressed();
        for (int i = 0; i < 50 && service.get().getController() != null; i++) {
            idle(100);
            sleep(5);
        }
        assertEquals(SessionState.Terminated, controller.getController().getStatus());
        assertEquals(null, service.get().getController());
        assertTrue(current() instanceof DongleDetectionFragment);
    }

    /** An HRV held at the warning level from before the third minute shows the warning once it is reached. */
    @Test
    public void steadyHighHrvShowsWarningFromTheThirdMinute() {
        View page = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.EcgDongle))
                .inflate(R.layout.fragment_dongle_research, null);
        DongleMonitor monitor = new DongleMonitor();
        HeartRateView panel = new HeartRateView((LinearLayout) page.findViewById(R.id.fastAnalysisView), monitor);
        monitor.setState(true, true);
        EstimateSnapshot stats = new EstimateSnapshot();
        stats.intervalRate = 90;
        stats.estimatedRate = 300;
        stats.timestamp = 100_000;
        monitor.pushStats(stats);
        idle(0);
        assertFalse(panel.isWarningVisible());
        stats.timestamp = 200_000;
        monitor.pushStats(stats);
        idle(0);
        assertTrue(panel.isWarningVisible());
    }

    /** The filter quality set on the settings card shows on the recreated page and stays when switched off. */
    @Test
    public void filterQualityIsKeptOnTheRecreatedPage() {
        ResearchFragment page = startDemoResearch();
        DiscreteSeekBar quality = openFilterSettings(page);
        long now = SystemClock.uptimeMillis();
        quality.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, quality.getWidth(), 0, 0));
        quality.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, quality.getWidth(), 0, 0));
        assertEquals(100, page.researchModel.researchSession.getController().getFilter().bits);

        activityController.recreate();
        idle(1000);
        page = (ResearchFragment) current();
        assertEquals(100, openFilterSettings(page).getProgress());
        page.getView().findViewById(R.id.filterSwitch).performClick();
        assertEquals(100, page.researchModel.researchSession.getController().getFilter().bits);
    }

    private DiscreteSeekBar openFilterSettings(ResearchFragment page) {
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        idle(0);
        return page.getView().findViewById(R.id.rejectFilterQualitySeekBar);
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void menuShowsSettingsCardAndDeviceInfo() {
        ResearchFragment page = startDemoResearch();
        View settingsCard = page.getView().findViewById(R.id.dongleSettingsCard);
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        idle(0);
        assertTrue(settingsCard.isShown());
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        idle(0);
        assertFalse(settingsCard.isShown());

        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.action_info)));
        idle(0);
        DeviceInfoDialog dialog = (DeviceInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        List<String> shown = texts(dialog.getView());
        assertTrue(shown.toString(), shown.toString().contains("00000000-0000-0000-0000-000000000000"));
        dialog.getView().findViewById(R.id.okButton).performClick();
        idle(0);
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    /**
     * J14: a long press on the page's settings button opens the graphics settings dialog with the
     * GL view's configs (none: this host has no GPU) and quality level. Report writes them to a
     * file offered through a share chooser; Save closes the dialog and sends nothing without
     * configs; a choice sent along the dialog's route reaches the page's GL view.
     */
    @Test
    public void settingsLongPressOpensGraphicsSettings() throws Exception {
        FileProviderRoots.forget();
        ResearchFragment page = startDemoResearch();
        GraphicsSettingsDialogFragment dialog = longPressSettings(page);
        Spinner configs = dialog.getView().findViewById(R.id.OpenGLModeSpinner);
        Spinner quality = dialog.getView().findViewById(R.id.graphicsQualitySpinner);
        assertEquals(0, configs.getCount());
        assertEquals(6, quality.getCount());
        assertEquals("Unknown", quality.getSelectedItem());

        // Report: the file with the (empty) config list goes to a share chooser.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        dialog.getView().findViewById(R.id.reportButton).performClick();
        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            sleep(25);
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report = read(activity.getContentResolver().openInputStream(
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(report, report.startsWith("Selected config:\nnull\nConfigs:\n\n"));

        // Save without configs: nothing is routed, the dialog closes.
        dialog.getView().findViewById(R.id.saveButton).performClick();
        idle(0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isAdded());

        // What Save sends along the route the page gave the dialog comes back to the page's view.
        RoutableMessageIntentShooter<GraphicsSettingsDialogFragment.SelectedConfig> sender =
                dialog.getArguments().getParcelable("sender");
        sender.sendMessage(activity, new GraphicsSettingsDialogFragment.SelectedConfig(
                new EglConfigInfo("1,5,6,5,0,16,0,0,2,0,4,4"), 0, 3, true));
        Intent routed = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityEcgStick.class.getName(), routed.getComponent().getClassName());
        activityController.newIntent(routed);
        idle(0);
        assertEquals("Low", ((Spinner) longPressSettings(page).getView()
                .findViewById(R.id.graphicsQualitySpinner)).getSelectedItem());
    }

    /** J14: without GL configs, a quality chosen in the graphics settings dialog sends nothing. */
    @Test
    public void qualityChoiceWithoutConfigsSendsNothing() {
        ResearchFragment page = startDemoResearch();
        GraphicsSettingsDialogFragment dialog = longPressSettings(page);
        idle(1100); // the spinners report choices a second after the dialog opens
        shadowOf(activity).clearNextStartedActivities();
        ((Spinner) dialog.getView().findViewById(R.id.graphicsQualitySpinner)).setSelection(2);
        idle(0);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private GraphicsSettingsDialogFragment longPressSettings(ResearchFragment page) {
        assertTrue(page.getView().findViewById(R.id.settingsFloatingButton).performLongClick());
        idle(0);
        GraphicsSettingsDialogFragment dialog = (GraphicsSettingsDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(GraphicsSettingsDialogFragment.class.getName());
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
