/*
 * Callback for code that receives a Research object through setResearch.
 */
package ru.ixrevia.ecgdongle.view;

import ru.ixrevia.common.model.Research;

public interface ResearchConsumer {
    void setResearch(Research research);
}
