/*
 * Drives MainActivityEcgStick through Robolectric and checks the WRITE_EXTERNAL_STORAGE request it
 * makes on start. A denial shows the writePermissionRequeired toast. A grant leaves no toast, even
 * when a denied second answer arrives under the same request code. When the package manager says a
 * rationale is due, the app shows an AlertDialog first and asks only after its positive button.
 * Each test builds its own controller, which stopApp tears down, and answer idles the main looper
 * so the activity's reaction runs before the asserts.
 */
package ru.ixrevia.ecgdongle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.petnet.R;

/**
 * The storage permission that the app asks for on each start, and its answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionDialogsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<MainActivityEcgStick> controller;

    /** Leaves the app as the user does, so its page and device manager let go of what they hold. */
    @After
    public void stopApp() {
        // controller stays null when a test fails before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void answer(MainActivityEcgStick activity, int requestCode, int result) {
        // Calls the activity's callback directly with one permission and one result, as the system
        // would, echoing the request code the activity used.
        activity.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksForStorageAndARefusalExplainsWhy() {
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        MainActivityEcgStick activity = controller.get();
        // The shadow keeps the last request, and its code is what every answer must echo.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);

        answer(activity, request.requestCode, PackageManager.PERMISSION_DENIED);

        // The toast text is matched against the app's own string resource, not a literal.
        assertEquals(activity.getString(R.string.writePermissionRequeired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedAnswerEndsTheRequest() {
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        MainActivityEcgStick activity = controller.get();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        answer(activity, requestCode, PackageManager.PERMISSION_GRANTED);
        // a second answer to the same request finds nothing pending
        answer(activity, requestCode, PackageManager.PERMISSION_DENIED);

        // The denied second answer would show the refusal toast if it were still handled, as the
        // first test shows, so no toast at all proves the grant closed the request.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rationaleIsShownBeforeAskingAgain() {
        // Only create runs here, so the rationale flag is in place before the later lifecycle
        // steps run.
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).create();
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivityEcgStick activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No request yet: with the rationale due, the dialog comes before asking.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        assertEquals(activity.getString(R.string.writePermissionRequeired),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handler may post work, so the looper is idled before the new request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
