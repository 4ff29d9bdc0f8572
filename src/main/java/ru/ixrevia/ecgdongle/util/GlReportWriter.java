/*
 * Writes a graphics diagnostic report into a timestamped file in the app's external files
 * directory and shares it through a chooser. The report holds the selected EGL config, every
 * available config one per line, and a caller-supplied log. Callers fill the fields with the
 * setters and then call writeReport, which blocks for up to half a second before opening the
 * chooser. deleteOldReports removes earlier report files from that directory, including those
 * ErrorReportWriter writes.
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.android.grafika.gles10.EglConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class GlReportWriter {
    private final Context context;
    private EglConfigInfo[] configs;
    private String log;
    private EglConfigInfo selectedConfig;
    private int configIndex;

    public GlReportWriter(Context context) {
        this.context = context;
    }

    public static void deleteOldReports(Context context) {
        File dir = context.getExternalFilesDir("");
        // getExternalFilesDir returns null when shared storage is unavailable, and then nothing is
        // deleted.
        if (dir == null)
            return;

        for (String name : dir.list()) {
            // Only names of the form report_*.log are deleted; other files in the directory stay.
            if (!(name.startsWith("report_") && name.endsWith(".log")))
                continue;
            // The boolean result of delete is ignored, so a file that cannot be removed is skipped
            // silently.
            new File(dir, name).delete();
        }
    }

    private void sendReport(File file) {
        // The authority must match a FileProvider declared for this directory; the receiving app
        // reads the file through the read permission granted below.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ECG Dongle graphics report");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "ECG Dongle GL log");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalIntent = Intent.createChooser(sendIntent, "Send report");
        // The context is the application's, which starts activities only in a new task.
        finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(finalIntent);
    }

    public void setConfigs(EglConfigInfo[] configs) {
        this.configs = configs;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setSelectedConfig(EglConfigInfo selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

    public void setConfigIndex(int configIndex) {
        this.configIndex = configIndex;
    }

    public void writeReport() {
        // The report_ prefix and .log suffix are what deleteOldReports matches; the LocalDateTime
        // timestamp gives each report a separate name.
        File report = new File(context.getExternalFilesDir(""), "report_" + org.threeten.bp.LocalDateTime.now().toString() + ".log");
        try (FileOutputStream stream = new FileOutputStream(report);
             Writer writer = new OutputStreamWriter(stream);
        ) {
            writer.write("Selected config:\n");
            // A missing selection is written as the word null.
            if (selectedConfig == null)
                writer.write("null");
            else
                writer.write(selectedConfig.toString());
            writer.write("\nConfigs:\n");
            // Without configs, the section heading is followed directly by the log.
            if (configs != null) {
                for (EglConfigInfo config : configs) {
                    writer.write(config.toString());
                    writer.write("\n");
                }
            }
            writer.write("\n\n\nLog:\n");
            writer.write(log);
            writer.close();
            stream.close();
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            // Blocks this thread on the object's monitor for 500 ms; an interrupt ends the wait
            // early and the report is still sent.
            try {
                wait(500);
            } catch (InterruptedException e) {
            }
        }
        sendReport(report);
    }
}
