/*
 * Receives data from a RecordingSession and forwards signal buffers into a StreamBuffer that
 * exists only after OngoingResearchModel.startResearch calls startSession. Until then, batches and
 * chunks are dropped. Estimate events go to the model's DongleMonitor regardless of whether a
 * buffer exists.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import app.dongle.signal.FloatSignal;
import app.dongle.signal.SignalBuffer;

import java.util.List;

import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.ecgdongle.model.recording.RecordingSession;

public class ResearchDataListener implements RecordingSession.DataListener {
    private final OngoingResearchModel model;
    private StreamBuffer session;
    public ResearchDataListener(OngoingResearchModel model) {
        this.model = model;
    }

    @Override
    public void onBatch(List<? extends SignalBuffer> batch) {
        if (session != null) {
            // Whole batches are pushed without a type check, unlike single chunks below.
            session.pushAll(batch);
        }
    }

    @Override
    public void onChunk(SignalBuffer buffer) {
        // Single chunks are pushed only when they are FloatSignal; other buffer types are ignored.
        if (session != null && buffer instanceof FloatSignal) {
            session.push(buffer);
        }
    }

    /**
     * Per-sample and live-sample callbacks do nothing in this listener.
     */
    @Override
    public void onSample(EcgAnalyzer panel, double sample) {

    }

    @Override
    public void onLiveSample(EcgAnalyzer panel) {

    }

    @Override
    public void onEvent(EstimateSnapshot event) {
        model.getResultsHolder().pushStats(event);
    }

    public StreamBuffer getSession() {
        return session;
    }

    // Recreates the buffer only when the recording's channel has changed.
    public void startSession(ResearchPresenter recording) {
        if (session == null || session.getOwner() != recording.getDongle()) {
            session = new StreamBuffer(recording.getDongle());
        }
    }

}
