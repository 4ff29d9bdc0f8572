/*
 * Runs live signal capture and, on request, recording. Each chunk passed to handleChunk goes to a
 * FeatureDetector that watches for lead changes and to a FeatureDetectorThread worker. The
 * worker's callbacks pass single chunks, batches and analysis results to the DataListener and,
 * while a ChunkSaver exists, to that saver. startRecord creates the storage and saver.
 * closeRecord, the Terminating state, or a reset after Finishing detaches the saver, which then
 * finishes its file on its own thread. Pausing goes through a FlagWaiter shared by setPaused,
 * handleChunk and onDumped.
 */
package ru.ixrevia.ecgdongle.model.recording;

import android.content.Context;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;
import app.util.SharedResource;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.detect.DataDelay;
import ru.ixrevia.common.detect.FeatureDetector;
import ru.ixrevia.common.detect.FeatureDetectorThread;
import ru.ixrevia.common.detect.LeadChangeMessage;
import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.common.managers.ProfileRegistry;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.common.rhythm.estimate.HeartRateMonitor;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;

public class RecordingSession implements FeatureDetectorThread.FeatureDetectorListener, ResearchObserver {

    public interface DataListener {
        void onLiveSample(EcgAnalyzer sample);
        void onBatch(List<? extends SignalBuffer> chunk);
        void onChunk(SignalBuffer chunk);
        void onSample(EcgAnalyzer sample, double relative);

        void onEvent(EstimateSnapshot estimate);
    }

    final Context context;
    final ChannelState chunkSource;
    final ResearchPresenter device;
    final FeatureDetector handler;
    final FeatureDetectorThread worker;

    /**
     * Non-null only between startRecord and closeRecord; closeRecord uses it to tell whether a
     * record is open.
     */
    ResearchStorage storage;
    Profile settings;

    /**
     * Present while recording, which isConnected reports. Callbacks read it once into a local,
     * since detachSaver may clear it.
     */
    ChunkSaver saver;
    FloatSignal lastChunk;
    HeartRateMonitor sampleInfo;
    EcgAnalyzer analyzer;

    /**
     * cancelled holds the paused state, and pending marks a pause or resume that has not yet
     * settled.
     */
    FlagWaiter flags = new FlagWaiter();
    /**
     * Set when the state reaches Finishing; only then do resets detach the saver and stop the
     * detector.
     */
    boolean finishing;

    /**
     * May be null or replaced at any time; handleChunk copies it to a local so the null check and
     * the call see the same listener.
     */
    volatile DataListener listener;

    public RecordingSession(Context context, ChannelState chunkSource, DataListener listener, ResearchPresenter gtuDevice) {
        this.chunkSource = chunkSource;
        this.context = context;
        this.listener = listener;

        device = gtuDevice;
        device.addObserver(this);

        this.settings = ProfileManager.getInstance(context).getGuestProfile();

        worker = new FeatureDetectorThread(0L, chunkSource, this, context);
        worker.start();

        handler = new FeatureDetector(chunkSource, chunkSource.getLeadOptions(), (lead) -> dispatchChunk(lead));
        handler.start();
    }

    /**
     * Does nothing when no record is open. Otherwise it finishes the saver, clears the monitor's
     * estimates, writes the storage to the database, and forgets it.
     */
    public void closeRecord() {
        synchronized (this) {
            if (storage != null) {
                detachSaver();
                if (sampleInfo != null) {
                    sampleInfo.clearEstimates();
                }

                ResearchDatabase db = new ResearchDatabase(context, true);
                db.updateResearch(storage, ProfileRegistry.getInstance(context));
                db.close();

                storage = null;
            }
        }
    }

    /**
     * A request for the current state is ignored. Pausing asks the worker to dump what it holds,
     * and onDumped then settles the request; resuming is settled by the next handleChunk. Example:
     * setPaused(true) sets cancelled and pending, and a chunk arriving before the dump waits in
     * await.
     */
    public void setPaused(boolean paused) {
        if (flags.cancelled == paused) {
            return;
        }

        flags.request(paused);

        if (paused) {
            worker.requestDump();
        }
    }

    /**
     * Clears the field before finishing so no callback hands the saver more chunks. finish only
     * posts work to the saver's thread, so this returns at once.
     */
    private synchronized void detachSaver() {
        ChunkSaver sv = saver;
        saver = null;

        if (sv != null) {
            sv.finish();
        }
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the FeatureDetector on a lead change: the worker receives a LeadChangeMessage, and
     * the detector is asked to stop.
     */
    private void dispatchChunk(final Lead lead) {
        worker.enqueue(new LeadChangeMessage(lead));
        handler.requestStop();
    }

    /**
     * Discarded buffers are filtered out: 5 buffers with 2 discarded gives a list of 3, and none
     * calls nothing. With release set, every buffer is released afterwards, whether or not a
     * listener is set.
     */
    private void deliverBatch(List<? extends SignalBuffer> chunk, boolean release) {
        if (this.listener != null) {
            int discardedCount = 0;

            for (int i = 0; i < chunk.size(); i++) {
                if (chunk.get(i).isDiscarded()) {
                    discardedCount++;
                }
            }

            if (discardedCount == 0) {
                this.listener.onBatch(chunk);
            }
            else if (discardedCount < chunk.size()) {
                List<SignalBuffer> targetChunk = new ArrayList<>(chunk.size() - discardedCount);

                for (int i = 0; i < chunk.size(); i++) {
                    SignalBuffer buffer = chunk.get(i);
                    if (!buffer.isDiscarded()) {
                        targetChunk.add(buffer);
                    }
                }

                this.listener.onBatch(targetChunk);
            }
        }

        for (int i = 0; release && i < chunk.size(); i++) {
            if (chunk.get(i) instanceof SharedResource) {
                ((SharedResource) chunk.get(i)).release();
            }
        }
    }

    @Override
    public void onBufferFilled(EcgAnalyzer sample, double relative) {
        if (this.listener != null) {
            this.listener.onSample(sample, relative);
        }
    }

    @Override
    public synchronized void onFeatureAdded(SignalBuffer chunk) {
        // A chunk delivered to the listener is released here; the saver takes its own hold in
        // saveChunk.
        if (listener != null && !chunk.isDiscarded()) {
            listener.onChunk(chunk);
            if (chunk instanceof SharedResource) {
                ((SharedResource) chunk).release();
            }
        }

        ChunkSaver sv = saver;

        if (sv != null && chunk instanceof FloatSignal) {
            sv.saveChunk((FloatSignal) chunk);
        }
    }

    /**
     * The saver acquires the buffers before deliverBatch releases them, so they stay held for its
     * thread. The worker's timestamp then becomes the device's duration.
     */
    @Override
    public synchronized void onFeaturesReady(List<? extends SignalBuffer> chunk, long timestamp) {
        ChunkSaver sv = saver;

        if (sv != null) {
            sv.saveChunks(chunk);
        }

        deliverBatch(chunk, true);
        device.setDuration(timestamp);
    }

    public void onStatistics(EstimateSnapshot estimate) {
        if (listener != null) {
            listener.onEvent(estimate);
        }
    }

    /**
     * Keeps the new analyzer and monitor and limits the monitor to the device's data range. If a
     * saver is already recording, it receives them and the monitor is reset; startRecord covers
     * the case where the series arrives first.
     */
    @Override
    public synchronized void onSeriesCreated(EcgAnalyzer sample, HeartRateMonitor sampleInfo) {
        this.analyzer = sample;
        this.sampleInfo = sampleInfo;
        this.sampleInfo.setRange(this.device.getData());

        if (this.listener != null) {
            this.listener.onLiveSample(sample);
        }

        ChunkSaver sv = saver;

        if (sv != null) {
            sv.setSampleInfo(sample, this.sampleInfo);
            this.sampleInfo.reset();
        }
    }

    @Override
    public void onDumped(List<? extends SignalBuffer> chunks) {
        // The worker still holds what it dumps and hands it on again later, where it is released.
        deliverBatch(chunks, false);
        // Lets a handleChunk blocked in await carry on, then asks the device to fast-forward the
        // cardiogram.
        flags.complete();

        device.sendNotification(ResearchNotification.RequestCardiogramFastForward);
    }

    /**
     * Feeds one incoming chunk to the lead detector and the worker, holding a reference to it for
     * the length of the call.
     */
    public void handleChunk(CombinedSignal data) {
        boolean acquired = false;

        if (data instanceof SharedResource) {
            acquired = true;
            ((SharedResource)data).acquire();
        }

        handler.enqueue(data);

        // Consecutive ids are aligned: with the last chunk at id 41, chunk 42 is aligned to it,
        // while a gap such as 41 to 43 is not.
        if (this.lastChunk != null && data.getId() - this.lastChunk.getId() == 1) {
            data.alignTo(this.lastChunk);
        }
        this.lastChunk = data;

        // While paused, chunks go straight to the listener, but only after a pending dump has
        // completed. The worker hands them on again in its batches, which release them.
        if (flags.cancelled) {
            if (flags.pending) {
                flags.await();
            }

            DataListener l = listener;
            if (l != null) {
                l.onChunk(data);
            }
        }
        else if (flags.pending) {
            // On resume, the first chunk gets a DataDelayStart observer at its id and the length
            // of its first buffer array, and only then is the pending flag cleared.
            data.addObserver(data.getId(), data.getBuffer()[0].length, DataDelay.DataDelayStart);

            DataListener l = listener;
            if (l != null) {
                l.onChunk(data);
            }

            flags.complete();
        }

        worker.enqueue(data);

        if (acquired) {
            ((SharedResource)data).release();
        }
    }

    public int getPendingCount() {
        return worker.pendingSamples();
    }

    public ResearchStorage getRecord() {
        return storage;
    }

    public boolean isConnected() {
        return saver != null;
    }

    @Override
    public void onStatusChanged(ObservableResearch research, SessionState oldState, SessionState newState) {
        handleDeviceState((ResearchPresenter) research, oldState, newState);
    }

    @Override
    public void onNotification(ObservableResearch research, ResearchNotification notification) {
        handleDeviceEvent((ResearchPresenter) research, notification);
    }

    @Override
    public void onFlushed() {
    }

    @Override
    public synchronized void onReset(int reason) {
        if (finishing) {
            detachSaver();
            handler.requestStop();
        }
    }

    public void handleDeviceEvent(ResearchPresenter device, ResearchNotification notification) {
        switch (notification) {
            case ResearchStored:
                if (sampleInfo != null) {
                    sampleInfo.clearEstimates();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Finishing flushes the worker and arms onReset; Terminating detaches the saver at once;
     * Finished and Terminated stop the worker. Other states are ignored.
     */
    public void handleDeviceState(ResearchPresenter device, SessionState oldState, SessionState newState) {
        switch (newState) {
            case Finishing:
                synchronized (this) {
                    finishing = true;
                    worker.requestFlush();
                }

                break;
            case Terminating:
                detachSaver();
                break;
            case Finished:
            case Terminated:
                worker.requestStop();
                break;
        }
    }

    /**
     * device.setObserver must come before the ChunkSaver, whose constructor reads the device's
     * observer as the research it stamps and saves. The end offset is 10 × 60 × 1000 = 600000.
     */
    public synchronized void startRecord(FloatSignal firstChunk) {
        this.storage = new ResearchStorage(settings);
        this.storage.setBaseTime(firstChunk.getTimestamp());
        this.storage.setEndTimeOffset(10L * 60L * 1000L);
        this.device.setObserver(this.storage);

        ChunkSaver sv = this.saver = new ChunkSaver(firstChunk, context, device);

        if (this.analyzer != null) {
            sv.setSampleInfo(analyzer, sampleInfo);
            sampleInfo.reset();
        }
    }
}
