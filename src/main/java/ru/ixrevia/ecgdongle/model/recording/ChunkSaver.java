/*
 * Writes one recording's signal chunks to an archive file on a dedicated background thread. The
 * constructor registers as an observer and posts storage setup, and saveChunk, saveChunks and
 * finish all post to that same single-threaded handler, so the steps run strictly in posting
 * order: setup, then writes, then finishing. Shared buffers are acquired on the calling thread and
 * released after the write, so they stay valid while queued. finish closes the file, stores heart
 * rate figures when analysis is attached, waits until the first event's metadata loads, and quits
 * the thread.
 */
package ru.ixrevia.ecgdongle.model.recording;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.SignalBuffer;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;
import app.util.SharedResource;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.common.rhythm.estimate.HeartRateMonitor;
import ru.ixrevia.common.storage.archive.ArchiveWriter;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.common.storage.archive.RecordHeader;
import ru.ixrevia.ecgdongle.AppConfig;

public class ChunkSaver implements ResearchObserver {
    /**
     * Numbers each saver's thread name and is incremented on every construction.
     */
    static int threadCounter;

    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Total length of chunks dropped because no writer could be opened; it is never reset, and
     * once past 10000, saveChunks requests a reset.
     */
    private volatile int lostMs = 0;

    private final ResearchPresenter device;
    private final ChannelState session;
    private final Context context;
    private final Research settings;

    private EcgAnalyzer sampleInfo;
    private HeartRateMonitor summary;

    /**
     * Id of the first chunk; chunks with a lower id are released without being written.
     */
    private int firstChunkNum;
    private RecordFile writerSource;
    /**
     * Stays null if opening the archive fails, in which case chunks are counted as lost instead of
     * written.
     */
    private ArchiveWriter writer;

    public ChunkSaver(FloatSignal firstChunk, Context context, ResearchPresenter device) {
        this.device = device;
        this.session = device.getDongle();
        this.settings = device.getObserver();
        this.context = context.getApplicationContext();

        device.addObserver(this);

        thread = new HandlerThread(String.format(Locale.US, "dongle chunk saver thread #%d", ++threadCounter));
        thread.start();

        handler = new Handler(thread.getLooper());
        // Posted as the first task, so firstChunkNum and writer are set before any write posted
        // later runs.
        handler.post(() -> setUpStorage(firstChunk, context));
    }

    /**
     * Stamps the research with the first chunk's time and id, saves it and its config, and opens a
     * joined record header. It then registers the header's file as an event, saves that file, and
     * opens the archive writer.
     */
    private void setUpStorage(FloatSignal firstChunk, Context context) {
        this.settings.setBaseTime(firstChunk.getTimestamp());
        this.session.setPosition(firstChunk.getId());

        ResearchDatabase.saveResearch(settings, context);

        settings.saveConfig(context, session);

        RecordHeader meta = RecordHeader.open(
                context,
                settings,
                session,
                "research",
                RecordHeader.StorageMode.Joined,
                AppConfig.sampleFormat,
                1
        );

        this.writerSource = new RecordFile(meta.getFile(), -1);
        settings.addEvent(writerSource);

        ResearchDatabase.saveSample(writerSource, context);

        this.firstChunkNum = firstChunk.getId();

        try {
            this.writer = new ArchiveWriter(meta);
            this.writer.setGain(firstChunk.getId());
        }
        catch (IOException e) {
            Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
            CrashReporter.report(e);
        }
    }

    /**
     * Both observer callbacks cast the research to ResearchPresenter and forward to hooks that do
     * nothing here.
     */
    @Override
    public void onStatusChanged(ObservableResearch research, SessionState oldState, SessionState newState) {
        onDeviceState((ResearchPresenter) research, oldState, newState);
    }

    public void onDeviceState(ResearchPresenter device, SessionState oldState, SessionState newState) {
    }

    @Override
    public void onNotification(ObservableResearch research, ResearchNotification notification) {
        onDeviceEvent((ResearchPresenter) research, notification);
    }

    public void onDeviceEvent(ResearchPresenter device, ResearchNotification notification) {
    }

    /**
     * Blocks the saver thread until a MetadataLoader can be built for the first event, retrying
     * every 100 ms. It then calls scanMedia on every event file.
     */
    private void waitForChunks() {
        MetadataLoader loader = null;

        while (loader == null) {
            try {
                // Any exception counts as not ready and leads to another attempt after the wait.
                loader = new MetadataLoader(settings.getEvents().get(0));
            }
            catch (Exception e) {
                try {
                    synchronized (this) {
                        this.wait(100);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        for (RecordFile load: settings.getEvents()) {
            load.scanMedia(context);
        }
    }

    /**
     * Queues one chunk for writing. A shared chunk is released on the saver thread on both paths,
     * written or skipped. Unlike saveChunks, this method never checks the lost-data limit.
     */
    public void saveChunk(final FloatSignal signal) {
        if (signal instanceof SharedResource) {
            ((SharedResource)signal).acquire();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Chunks older than the first recorded one are released without being written.
                    if (signal.getId() >= firstChunkNum) {
                        try {
                            if (writer == null) {
                                lostMs += signal.length();
                            }
                            else {
                                writer.write(signal);
                            }
                        } finally {
                            if (signal instanceof SharedResource) {
                                ((SharedResource)signal).release();
                            }
                        }
                    }
                    else {
                        if (signal instanceof SharedResource) {
                            ((SharedResource)signal).release();
                        }
                    }
                } catch (IOException e) {
                    Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Queues a batch for writing. Each shared buffer is acquired up front. On the saver thread,
     * only FloatSignal entries are written or counted as lost, and a write failure on one buffer
     * is logged without stopping the rest.
     */
    public void saveChunks(final List<? extends SignalBuffer> samples) {
        for (int i = 0; i < samples.size(); i++) {
            SignalBuffer buf = samples.get(i);

            if (buf instanceof SharedResource) {
                ((SharedResource)buf).acquire();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < samples.size(); i++) {
                    SignalBuffer buf = samples.get(i);
                    if (buf instanceof FloatSignal) {
                        final FloatSignal signal = (FloatSignal) buf;

                        if (signal.getId() >= firstChunkNum) {
                            try {
                                if (writer == null) {
                                    lostMs += buf.length();
                                }
                                else {
                                    writer.write(signal);
                                }
                            } catch (IOException e) {
                                Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
                            }
                        }

                        if (signal instanceof SharedResource) {
                            ((SharedResource)signal).release();
                        }
                    }
                }

                // Example: with no writer and four batches of length 3000, lostMs reaches 12000
                // after the fourth batch, which sends ResetResearch and reports the chunk id,
                // first id, lost total and lead count. Because lostMs is not reset, each later
                // batch does the same.
                if (lostMs > 10000) {
                    device.sendNotification(ResearchNotification.ResetResearch);
                    String message = String.format(Locale.US, "got too many lost values, chunkNum: %d, firstChunkNum: %d, lost: %d ms, channels : %d",
                            samples.get(samples.size() - 1).getId(), firstChunkNum, lostMs, session.getOutputLeads().length);
                    CrashReporter.report(new IllegalStateException(message));
                }
            }
        });
    }

    /**
     * Posted behind every queued write, so the file is finished only after all of them. With
     * analysis attached it writes the analysis; otherwise it simply finishes the file. It then
     * pauses about 200 ms before scanning the file.
     */
    public void finish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (writer != null) {
                        if (sampleInfo == null) {
                            writer.finish();
                        }
                        else {
                            writer.writeAnalysis(sampleInfo, summary, settings);
                        }

                        try {
                            synchronized (this) {
                                this.wait(200);
                            }
                        } catch (Exception e) {
                        }

                        writer.scanFile(context);

                        if (summary != null) {
                            // Copies the monitor's current estimate and the file's duration into
                            // the research and saves it again.
                            EstimateSnapshot estimate = summary.currentEstimate();
                            long dur = writer.getHeader().getDuration();

                            settings.setStartTimeOffset(dur);
                            settings.setHeartRateVariability(estimate.estimatedRate);
                            settings.setHeartRate(estimate.intervalRate);

                            ResearchDatabase.saveResearch(settings, context);
                        }

                        writer = null;
                    }
                } catch (IOException e) {
                    Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
                }

                // Stop observing, wait for the files, then notify ResearchStored, also after a
                // failed write; RecordingSession clears its estimates on that notification.
                // Quitting the thread means nothing posted later runs.
                device.removeObserver(ChunkSaver.this);
                waitForChunks();
                device.sendNotification(ResearchNotification.ResearchStored);

                thread.quit();
            }
        });
    }

    /**
     * Set by the recording session; if set before finish runs, finish writes the analysis and
     * updates the heart rate values.
     */
    public void setSampleInfo(EcgAnalyzer info, HeartRateMonitor summary) {
        this.sampleInfo = info;
        this.summary = summary;
    }
}
