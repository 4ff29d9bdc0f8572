/*
 * Checks how error reports are written and shared. An ErrorReportWriter built with an activity
 * writes a report for an exception and starts a chooser whose send intent carries a content URI;
 * the test reads the report back through the content resolver. It then checks that
 * GlReportWriter.deleteOldReports removes report_*.log files from the external files directory and
 * leaves other files there. Finally a GlReportWriter built with the application context writes and
 * shares its own report.
 */
package ru.ixrevia.ecgdongle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.ixrevia.ecgdongle.FileProviderRoots;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;

/** J20: report files are written, shared through the app's file provider and cleared at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportWriterTest {

    /**
     * The application context reads the shared URIs and is where the chooser started by
     * GlReportWriter is found.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetFileRoots() throws Exception {
        // Runs both before and after the test, so the test starts without roots from earlier tests
        // and leaves none behind.
        FileProviderRoots.forget();
    }

    @Test
    public void reportsAreSharedAsFilesAndClearedLater() throws Exception {
        // the app makes it with the context of a view on its page
        Activity activity = Robolectric.buildActivity(MainActivityEcgStick.class).setup().get();
        ErrorReportWriter writer = new ErrorReportWriter(activity);
        writer.setException(new java.io.IOException("upload failed"));
        writer.writeReport();

        // The chooser is found on the activity, because the writer was given the activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The report opens with an "Exception:" heading followed by the exception's toString.
        assertTrue(text, text.startsWith("Exception:\njava.io.IOException: upload failed"));

        File dir = context.getExternalFilesDir("");
        File other = new File(dir, "photo.jpg");
        assertTrue(other.createNewFile());
        // One write leaves exactly one report file; photo.jpg is filtered out by its name.
        String[] reports = dir.list((d, name) -> name.startsWith("report_") && name.endsWith(".log"));
        assertEquals(1, reports.length);

        GlReportWriter.deleteOldReports(context);

        assertFalse(new File(dir, reports[0]).exists());
        assertTrue(other.exists());

        // the graphics settings dialog writes its report off the main thread with the application context
        GlReportWriter glWriter = new GlReportWriter(context);
        glWriter.setLog("gl log line");
        glWriter.writeReport();

        // Started from the application, so it is read from the application's shadow rather than an
        // activity's.
        chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // No config was selected, so "null" follows its heading, and the log line ends the report.
        assertTrue(text, text.startsWith("Selected config:\nnull"));
        assertTrue(text, text.endsWith("Log:\ngl log line"));
    }
}
