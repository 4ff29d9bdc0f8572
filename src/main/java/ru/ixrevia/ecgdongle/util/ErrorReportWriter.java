/*
 * Writes an error report into a timestamped file under the app's external files directory, then
 * offers the file through a share chooser. The report holds the stack trace of the exception set
 * beforehand and, when logLines is positive, the text LabelSource.readLog returns for that many
 * lines. Both setters must run before writeReport, which blocks its thread for up to half a second
 * before the chooser opens. The file is exposed through the FileProvider authority packageName +
 * ".provider".
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

import ru.ixrevia.common.labels.LabelSource;

public class ErrorReportWriter {
    private final Context context;
    Exception exception;
    private int logLines;

    public ErrorReportWriter(Context context) {
        this.context = context;
    }

    private void sendReport(File file) {
        // The receiving app can read this content URI only through the read permission granted
        // below.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ECG Dongle graphics report");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "ECG Dongle Error log");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalIntent = Intent.createChooser(sendIntent, "Send report");
        context.startActivity(finalIntent);
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setLogLines(int lines) {
        this.logLines = lines;
    }

    public void writeReport() {
        String log = "";
        if (logLines > 0) {
            // With logLines at zero or below, the Log section stays empty.
            log = new LabelSource().readLog(logLines);
        }
        String exceptionDetails = null;
        if (exception != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            exception.printStackTrace(ps);
            // Captures the full printStackTrace output, including any causes, as one string.
            exceptionDetails = new String(baos.toByteArray());
        }

        // The report_ prefix and .log suffix are what GlReportWriter.deleteOldReports matches when
        // cleaning up.
        File report = new File(context.getExternalFilesDir(""), "report_" + org.threeten.bp.LocalDateTime.now().toString() + ".log");
        // Text is encoded with the platform default charset; an IOException is printed and the
        // report is still sent.
        try (FileOutputStream stream = new FileOutputStream(report);
             Writer writer = new OutputStreamWriter(stream);
        ) {
            writer.write("Exception:\n");
            if (exception == null)
                writer.write("null");
            else
                writer.write(exceptionDetails);
            writer.write("\n\n\nLog:\n");
            writer.write(log);
            writer.close();
            stream.close();
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            // Waits on this object's monitor for 500 ms unless notified; an interrupt just ends
            // the wait early.
            try {
                wait(500);
            } catch (InterruptedException e) {
            }
        }
        sendReport(report);
    }
}
