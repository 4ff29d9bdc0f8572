/*
 * Tests how MainActivityEcgStick picks its first page. Each test starts the activity through start
 * with some intent, then inspects the fragment in fragmentContainer. stopApp tears down any
 * started activity. The cases are the plain launcher intent, a page carried in the intent, and a
 * page saved in PersistentPageStore, which beats the intent and is consumed.
 */
package ru.ixrevia.ecgdongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.ui.HelpNoDongleFragment;
import ru.ixrevia.ecgdongle.ui.InstructionsFragment;
import ru.ixrevia.petnet.R;

/**
 * The app's start: the launcher intent, the application setup and the choice of the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEcgStickTest {

    /**
     * Stays null when a test starts no activity, and stopApp then skips the teardown.
     */
    private ActivityController<MainActivityEcgStick> controller;

    private MainActivityEcgStick start(Intent intent) {
        // setup takes the activity through creation to a resumed, visible state; idling the main
        // looper then runs posted work such as pending fragment transactions before the checks.
        controller = Robolectric.buildActivity(MainActivityEcgStick.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Leaves the app as the user does, so its page and device manager let go of what they hold. */
    @After
    public void stopApp() {
        if (controller != null) {
            // The lifecycle steps in their usual order, so the activity's pause, stop and destroy
            // handlers all run.
            controller.pause().stop().destroy();
        }
    }

    private static Fragment shown(MainActivityEcgStick activity) {
        // The fragment currently placed in the activity's container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void launcherIntentShowsDongleDetectionPage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivityEcgStick.class.getName(), launch.getComponent().getClassName());

        MainActivityEcgStick activity = start(launch);

        Fragment page = shown(activity);
        assertTrue(page instanceof DongleDetectionFragment);
        assertEquals("WAIT_FOR_USB_STICK", page.getTag());
        // The launcher intent carried no page, yet the activity's intent now yields code 18, the
        // page it chose.
        assertEquals(18, Page.fromIntent(activity.getIntent()).code);
        assertTrue(page.getView().findViewById(R.id.deviceConnectedBtn).isShown());
        // application setup: notification channels, no store on this phone so no billing
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("Device"));
        assertNotNull(notifications.getNotificationChannel("Research"));
        assertFalse(TheApplicationEcgDongle.isBillingEnabled());
        // the last page on the stack: back closes the app
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageInIntentIsShownInsteadOfHome() {
        // The intent carries page 23, and the activity is expected to open it instead of the
        // detection page.
        Intent intent = new Page(23).toIntent(RuntimeEnvironment.getApplication());

        MainActivityEcgStick activity = start(intent);

        assertTrue(shown(activity) instanceof InstructionsFragment);
    }

    @Test
    public void persistentPageWinsOverIntentAndIsUsedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored under the key the activity reads, before it starts, so it is already there in
        // onCreate.
        PersistentPageStore.getInstance(context).save(new Page(24), "MainActivityEcgStick.page");

        MainActivityEcgStick activity = start(new Page(23).toIntent(context));

        assertTrue(shown(activity) instanceof HelpNoDongleFragment);
        // The saved page is removed once used, so a later start would fall back to the intent.
        assertFalse(PersistentPageStore.getInstance(context).contains("MainActivityEcgStick.page"));
    }
}
