package ru.ixrevia.ecgdongle.router;

/**
 * Marks the activity that hosts the research pages; the page fragments require their host to
 * implement it when they attach.
 */
public interface ResearchFragmentListener {
}
