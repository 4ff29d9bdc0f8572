package ru.ixrevia.ecgdongle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.grafika.gles10.EglConfigInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import ru.ixrevia.ecgdongle.FileProviderRoots;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.petnet.R;

/**
 * The graphics settings dialog of the research page: it lists the EGL configs and quality levels,
 * Save routes the choice back to the page through the main activity, Report writes the configs and
 * the log to a file and offers it through a share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphicsSettingsDialogFragmentTest {

    @Before
    public void forgetFileRoots() throws Exception {
        FileProviderRoots.forget();
    }

    @Test
    public void saveRoutesTheChoiceAndReportSharesTheConfigs() throws Exception {
        MainActivityEcgStick activity = Robolectric.buildActivity(MainActivityEcgStick.class).setup().get();
        EglConfigInfo es2 = new EglConfigInfo("1,5,6,5,0,16,0,0,2,0,4,4");
        EglConfigInfo es3 = new EglConfigInfo("1,8,8,8,8,24,0,0,3,0,64,4");
        GraphicsSettingsDialogFragment dialog = GraphicsSettingsDialogFragment.newInstance(
                activity.getSupportFragmentManager(), es3, new EglConfigInfo[]{es2, es3}, 5,
                new RoutableMessageIntentShooter<>(MainActivityEcgStick.class, Arrays.asList("research", "view")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog);

        Spinner configs = dialog.getView().findViewById(R.id.OpenGLModeSpinner);
        Spinner quality = dialog.getView().findViewById(R.id.graphicsQualitySpinner);
        assertEquals(2, configs.getCount());
        assertEquals(1, configs.getSelectedItemPosition());
        assertEquals("r8g8b8a8d24s0t0v3rc0tp4", configs.getSelectedItem());
        assertEquals("Unknown", quality.getSelectedItem());

        // Report: the file with both configs goes to a share chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.getView().findViewById(R.id.reportButton).performClick();
        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(25);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text;
        try (InputStream in = activity.getContentResolver().openInputStream(report);
             Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            text = scanner.next();
        }
        assertTrue(text, text.contains("Configs:\n" + es2 + "\n" + es3 + "\n"));

        // Save: the chosen config, its position and the quality go back along the route.
        configs.setSelection(0);
        quality.setSelection(3);
        dialog.getView().findViewById(R.id.saveButton).performClick();
        Intent routed = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityEcgStick.class.getName(), routed.getComponent().getClassName());
        RoutableMessage<?> message = RoutableMessageIntentShooter.extractMessage(routed);
        GraphicsSettingsDialogFragment.SelectedConfig chosen =
                (GraphicsSettingsDialogFragment.SelectedConfig) message.getPayload();
        assertEquals(es2, chosen.eglConfig);
        assertEquals(0, chosen.position);
        assertEquals(3, chosen.lod);
        assertTrue(chosen.save);
    }
}
