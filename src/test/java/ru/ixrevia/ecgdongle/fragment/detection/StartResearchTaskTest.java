/*
 * Robolectric tests that run StartResearchTask the way the detection page does for a USB dongle
 * when airplane mode is requested. startApp stops the research service from binding, starts the
 * app and takes the detection page as the task's scan helper owner and host. The tests press each
 * of the airplane-mode dialog's three buttons, answer the coarse-location request the task then
 * makes, and expect page 19 to be shown. startedActivities drains Robolectric's record of started
 * intents, and answerLocation delivers the permission answer straight to the RxPermissions
 * fragment.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.petnet.R;

/**
 * The start-research sequence as the detection page builds it for a USB dongle (AirModeRequested):
 * airplane-mode warning, location permission, then the research page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartResearchTaskTest {

    private ActivityController<MainActivityEcgStick> controller;
    private MainActivityEcgStick activity;
    private DongleDetectionFragment page;

    private void startApp() {
        // the research page binds its service: not part of this sequence
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), DongleResearchService.class));
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds because the detection page is the first one shown after start.
        page = (DongleDetectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Leaves the app as the user does, so its page and device manager let go of what they hold. */
    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void startTask() {
        // A device with a fixed path, ids and names, no configurations, and a serial reader that
        // answers "1" for every package.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2C74, 0x000C, 0, 0, 0,
                "maker", "dongle", "1", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // the task as DongleDetectionFragment.handleStartState builds it for AirModeRequested
        StartResearchTask task = new StartResearchTask(page.scanHelper, page, true, true,
                new StartScanningConfig(new DongleUsbDevice(usb)));
        // Runs the task, then drains the looper so the airplane-mode warning is on screen before
        // the test reads it.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog airModeWarning() {
        // The newest dialog Robolectric recorded; the test requires it to be the open warning.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The activities started since the last call, newest first. */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        // Each call removes one recorded intent, so the loop empties the record and later calls
        // see only newer starts.
        while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
        }
        return started;
    }

    private void answerLocation(boolean granted) {
        List<Intent> started = startedActivities();
        // The first intent taken is the system permission request the task made.
        Intent request = started.get(0);
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Exactly one permission is asked for: coarse location.
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked));
        Fragment asker = activity.getFragmentManager().findFragmentByTag("RxPermissions");
        // Robolectric shows no permission prompt, so the answer goes straight to the fragment
        // RxPermissions added under that tag.
        asker.onRequestPermissionsResult(42, asked,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownPage() {
        // Read from the activity's intent, where the router records the page code.
        return Page.fromIntent(activity.getIntent()).code;
    }

    @Test
    public void noToAirModeThenLocationOpensResearchPage() {
        startApp();
        startTask();
        // The negative button skips airplane mode and goes straight to the location request.
        airModeWarning().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerLocation(true);
        assertEquals(19, shownPage());
    }

    @Test
    public void yesOpensAirplaneSettingsAndGoesOnAfterReturn() {
        startApp();
        startTask();
        airModeWarning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = startedActivities();
        // The positive button first starts the system airplane-mode settings screen.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, started.get(0).getAction());
        // the user turned airplane mode on in the settings and comes back
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // Pausing and resuming stands in for the return from settings, after which the task checks
        // the mode again and goes on.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // location refused: the research page opens all the same
        answerLocation(false);
        assertEquals(19, shownPage());
    }

    @Test
    public void neverIsRemembered() {
        startApp();
        startTask();
        airModeWarning().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button stores this flag in the default preferences, then the sequence
        // continues.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("neverAskForAirMode", false));
        answerLocation(true);
        assertEquals(19, shownPage());
    }
}
