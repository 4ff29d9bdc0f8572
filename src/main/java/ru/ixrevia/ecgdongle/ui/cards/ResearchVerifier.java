/*
 * Checks a loaded research on a background thread, reading its config if it is not loaded yet. A
 * null context, a null research or an empty event list is sent to the crash reporter, and nothing
 * is thrown to the caller.
 */
package ru.ixrevia.ecgdongle.ui.cards;

import android.content.Context;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.Research;

public class ResearchVerifier {

    private final Context context;
    private final Research research;

    public ResearchVerifier(Context context, Research research) {
        this.context = context;
        this.research = research;
    }

    private void verifyResearch() {
        try {
            if (context == null) {
                throw new NullPointerException("ctx is null");
            }
            if (research == null) {
                throw new NullPointerException("research is null");
            }
            if (research.loadConfig(context) == null) {
                research.readConfig(context);
            }
            if (research.getEvents().size() == 0) {
                throw new RuntimeException("research has no files, duration = " + research.getDuration());
            }
        } catch (Exception e) {
            CrashReporter.reportWithLog(e, null, 500);
        }
    }

    public void startVerifying() {
        // Returns immediately; every failure is caught inside verifyResearch and reported with log
        // size 500.
        new Thread(this::verifyResearch, "Research Verify thread").start();
    }
}
