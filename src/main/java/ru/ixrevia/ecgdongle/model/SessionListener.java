/*
 * Callbacks for when a research session starts and stops, each given its source.
 */
package ru.ixrevia.ecgdongle.model;

public interface SessionListener {
    void onSessionStarted(final ResearchSource controllerSource);

    void onSessionStopped(final ResearchSource controllerSource);
}
