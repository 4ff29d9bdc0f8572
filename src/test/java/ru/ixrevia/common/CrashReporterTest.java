/*
 * Starts the app's launcher activity so that its start-up registers the crash reporter. Each test
 * then checks what reached the reporter by reading the log lines Robolectric captured under the
 * FirebaseCrashlytics tag.
 */
package ru.ixrevia.common;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.util.ErrorReporter;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.transport.manager.location.CountryFixList;
import ru.ixrevia.transport.manager.location.LocationHolder;
import ru.ixrevia.transport.manager.location.LocationInfo;

/** J20: errors the app reports reach the crash reporter that the app's start registers. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorReportedAfterAppStartIsRecordedAndSent() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, the start-up path that
        // registers the reporter.
        Robolectric.buildActivity(MainActivityEcgStick.class, launch).setup();
        // Clears the log so the check sees only what reportError writes.
        ShadowLog.clear();

        ErrorReporter.reportError(new IllegalStateException("chunk lost"));

        String reports = reports();
        assertTrue(reports, reports.contains("java.lang.IllegalStateException: chunk lost"));
    }

    @Test
    public void disagreeingCountryFixesAreReportedOneKeyEach() {
        CountryFixList fixes = new CountryFixList();
        fixes.add(new LocationInfo("DE", LocationHolder.CountrySource.Sim, false));
        // Two fixes from different sources with different countries, so they disagree.
        fixes.add(new LocationInfo("FR", LocationHolder.CountrySource.IP, "{}"));
        ShadowLog.clear();

        CrashReporter.reportCountryFixes(fixes);

        String reports = reports();
        assertTrue(reports, reports.contains("report countryFixes"));
        // Each fix gets its own numbered key, and its country code appears in lower case: DE
        // becomes de.
        assertTrue(reports, reports.contains("key 0 = {\"countryCode\":\"de\""));
        assertTrue(reports, reports.contains("key 1 = {\"countryCode\":\"fr\""));
    }

    private static String reports() {
        StringBuilder text = new StringBuilder();
        // Joins every message under the tag, one per line, so a single contains check can cover
        // all reports.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        for (ShadowLog.LogItem item : items) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
