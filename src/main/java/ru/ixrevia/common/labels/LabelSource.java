package ru.ixrevia.common.labels;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's own log (logcat) for error and GL reports.
 */
public class LabelSource {

    /** The last lines of the log. */
    public String readLog(int lines) {
        return read(new String[]{"logcat", "-d", "-t", Integer.toString(lines)});
    }

    /** The whole log kept so far. */
    public String getLabel() {
        return read(new String[]{"logcat", "-d"});
    }

    /**
     * Output of the command; when it cannot run, the text of the failure stands in for the log.
     */
    String read(String[] command) {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            log.append(e.toString());
        }
        return log.toString();
    }
}
