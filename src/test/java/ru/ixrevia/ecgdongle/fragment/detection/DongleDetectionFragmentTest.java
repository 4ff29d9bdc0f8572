/*
 * Robolectric tests of the dongle detection page on a phone with no dongle plugged in. startApp
 * sets or clears the USB host feature, builds MainActivityEcgStick through setup and drains the
 * main looper. The helpers look up whichever fragment currently sits in fragmentContainer and
 * drain the looper after every click. The tests cover the "can't detect" notice and the connection
 * report behind it, the no-OTG notice that stays in place, and the instructions and privacy-policy
 * links.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.ui.HelpNoDongleFragment;
import ru.ixrevia.ecgdongle.ui.InstructionsFragment;
import ru.ixrevia.petnet.R;

/**
 * The dongle detection page (18) on a phone without a dongle: the reason notice, the connection
 * report, and the buttons that lead off the page.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleDetectionFragmentTest {

    /**
     * Kept so stopApp can walk the activity through the rest of its lifecycle.
     */
    private ActivityController<MainActivityEcgStick> controller;
    private MainActivityEcgStick activity;

    /** Leaves the app as the user does, so its page and device manager let go of what they hold. */
    @After
    public void stopApp() {
        if (controller != null) {
            // Same order as the platform uses, so the page releases its resources in the order it
            // expects.
            controller.pause().stop().destroy();
        }
    }

    private void startApp(boolean usbHost) {
        Context context = RuntimeEnvironment.getApplication();
        // Must be set before the activity is built; with the feature missing, the page shows the
        // no-OTG notice as soon as it starts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        activity = controller.get();
        // Runs the work posted during start, so the first page is attached before any lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Looked up on every call, because navigation replaces the fragment in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private View view(int id) {
        // Returns null when the current page has no such view; the report test relies on this
        // after closing.
        return shown().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Drains the looper, so effects the click posts are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notice() {
        return ((TextView) view(R.id.messageText)).getText().toString();
    }

    @Test
    public void startWithoutDongleShowsReasonAndConnectionReport() {
        startApp(true);
        assertEquals(View.GONE, view(R.id.tooltipView).getVisibility());
        // Both start hidden; only the missing-dongle tap reveals the notice.
        assertEquals(View.GONE, view(R.id.startFakeDeviceBtn).getVisibility());

        click(R.id.deviceConnectedBtn);

        assertTrue(view(R.id.tooltipView).isShown());
        // The expected notice is the string resource with _DEVICE_ replaced by the public device
        // name.
        String expected = activity.getString(R.string.unableToDetecEcgDongle)
                .replace("_DEVICE_", activity.getString(R.string.publicEcgDongleDeviceName));
        assertEquals(expected, notice());
        // a tap hides the notice
        click(R.id.tooltipView);
        assertEquals(View.GONE, view(R.id.tooltipView).getVisibility());

        // long press: the connection report replaces the notice
        click(R.id.deviceConnectedBtn);
        // A long press on the shown notice hides it and opens the report.
        view(R.id.tooltipView).performLongClick();
        assertEquals(View.GONE, view(R.id.tooltipView).getVisibility());
        String report = ((TextView) view(R.id.reportTextView)).getText().toString();
        // Exact text for no attached device: a title, the error name, and the device-list line.
        assertEquals("Dongle connection report\nError: NoDongleConnected\nNo connected devices found", report);
        click(R.id.copyButton);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.closeButton);
        // Once closed, the report view is gone from the current page, so the lookup gives null.
        assertNull(view(R.id.reportTextView));
    }

    @Test
    public void phoneWithoutUsbHostKeepsNoOtgNotice() {
        startApp(false);
        assertTrue(view(R.id.tooltipView).isShown());
        // A prefix check, with the notice as the failure message, since the shown text may go on
        // past the resource.
        assertTrue(notice(), notice().startsWith(activity.getString(R.string.noOtgSupport)
                .replace("_DEVICE_", activity.getString(R.string.publicEcgDongleDeviceName))));

        click(R.id.tooltipView);

        // Unlike the missing-dongle notice, a tap does not hide this one.
        assertTrue(view(R.id.tooltipView).isShown());
        // "More" leads to the no-dongle help (24)
        click(R.id.tooltipButton);
        assertTrue(shown() instanceof HelpNoDongleFragment);
    }

    @Test
    public void instructionsAndPrivacyPolicy() {
        startApp(true);

        click(R.id.instructionsBtn);
        assertTrue(shown() instanceof InstructionsFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof DongleDetectionFragment);
        // Back from the instructions returns to this page and does not close the app.
        assertFalse(activity.isFinishing());

        click(R.id.privacyPolicyLink);
        // Robolectric records the intent instead of opening a browser; it must be a VIEW of the
        // policy URL resource.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.privacy_policy_url)), browser.getData());
    }
}
