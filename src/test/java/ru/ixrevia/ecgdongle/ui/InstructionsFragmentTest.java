/*
 * Drives the app from its start page into the instructions pager and back, checking what the pager
 * shows and how its arrow buttons move through it. The test builds the activity, taps the
 * instructions button, and reads the title and the first step's text with the device name filled
 * in. It then steps forward to the last page and back one, and finally leaves from the first page.
 * The helpers shown() and click() find the fragment now in the container and tap a view in it,
 * idling the main looper after each tap so that fragment transactions and page changes have run
 * before the next assertion.
 */
package ru.ixrevia.ecgdongle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.petnet.R;

/**
 * The instructions pager (page 23), opened from the detection page.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionsFragmentTest {

    private ActivityController<MainActivityEcgStick> controller;
    private MainActivityEcgStick activity;

    /** Leaves the app as the user does, so its page and device manager let go of what they hold. */
    @After
    public void stopApp() {
        // Null when the test failed before the activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Looked up afresh on every call, because a click can replace the fragment in the container.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        // Work posted by the click runs only once the main looper is idled, so assertions after
        // click() see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesThroughTheStepsAndBackToDetection() {
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.instructionsBtn);

        View root = shown().getView();
        ViewPager pager = root.findViewById(R.id.thePager);
        String deviceName = activity.getString(R.string.publicEcgDongleDeviceName);
        // The title resource holds the _DEVICE_ placeholder, and the page replaces it with the
        // device name.
        assertEquals(activity.getString(R.string.instructionsTitle).replace("_DEVICE_", deviceName),
                ((TextView) root.findViewById(R.id.titleText)).getText().toString());
        assertEquals(5, pager.getAdapter().getCount());
        TextView firstStep = pager.getChildAt(0).findViewById(R.id.stepMessageText);
        assertFalse(firstStep.getText().toString().contains("_DEVICE_"));
        assertTrue(firstStep.getText().toString().contains(deviceName));

        // Starting from page 0, four taps land on pages 1 to 4; with the count of 5 checked above,
        // page 4 is the last.
        for (int step = 1; step < 5; step++) {
            click(R.id.btnRight);
            assertEquals(step, pager.getCurrentItem());
        }
        // last step: no "next"
        assertEquals(View.GONE, root.findViewById(R.id.btnRight).getVisibility());
        click(R.id.btnLeft);
        // One tap back from page 4 gives page 3, where "next" shows again.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnRight).getVisibility());

        // Jumps without animation, so the next tap is made on the first page, where "back" leaves
        // the pager instead of paging.
        pager.setCurrentItem(0, false);
        click(R.id.btnLeft);
        assertTrue(shown() instanceof DongleDetectionFragment);
    }
}
