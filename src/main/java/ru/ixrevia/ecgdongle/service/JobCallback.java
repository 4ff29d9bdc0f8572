/*
 * Single callback that receives a ResearchController when a job changes.
 */
package ru.ixrevia.ecgdongle.service;

import ru.ixrevia.ecgdongle.model.ResearchController;

public interface JobCallback {
    void onJobChanged(ResearchController controller);
}
