/*
 * Exposes the presenter driving a research and the record it produces.
 */
package ru.ixrevia.ecgdongle.model;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;

public interface ResearchSource {
    ResearchPresenter getController();

    Research getRecord();
}
