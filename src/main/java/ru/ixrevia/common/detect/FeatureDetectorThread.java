/*
 * Runs peak detection on a stream of signal frames on its own thread and reports the results to a
 * listener. Producers call enqueue or the request methods, and run takes each item from a bounded
 * queue, inserts zero frames over index gaps and hands the item to process, which routes commands,
 * skipped-range windows and ordinary frames. Each frame's samples go both to the peak tracker and
 * to the current EcgAnalyzer series. When the tracker reports events, emitFeatures attaches them
 * to frames held in the FeatureList, releases the frames the tracker has passed and sends them to
 * the listener. currentIndex, currentBuffer, featureList and peakDetector are changed by run and
 * the methods it calls.
 */
package ru.ixrevia.common.detect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;
import app.util.SharedResource;

import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.common.rhythm.estimate.HeartRateMonitor;
import ru.ixrevia.common.ecg.wavelet.Event;
import ru.ixrevia.common.ecg.wavelet.RsPeakType;
import ru.ixrevia.common.ecg.wavelet.SampleBuffer;
import ru.ixrevia.common.ecg.wavelet.SampleTracker;
import ru.ixrevia.common.ecg.wavelet.Tracker;
import ru.ixrevia.common.model.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FeatureDetectorThread extends Thread {

    public interface FeatureDetectorListener {
        void onBufferFilled(EcgAnalyzer series, double hr);

        void onFeatureAdded(SignalBuffer feature);

        void onFlushed();

        void onFeaturesReady(List<? extends SignalBuffer> features, long timestamp);

        void onSeriesCreated(EcgAnalyzer series, HeartRateMonitor statistics);

        void onDumped(List<? extends SignalBuffer> allFeatures);

        void onReset(int prevFrame);

        void onStatistics(EstimateSnapshot takeSnapshot);
    }

    /**
     * Range of frame indices from the first held feature to the release boundary at the latest
     * emit. start is -1 when nothing was held.
     */
    private static class Span {
        final int start, end;

        public Span(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Bounded to 500 items in the constructor, so put in enqueue blocks while the queue is full.
     */
    BlockingQueue<SignalBuffer> queue;

    /**
     * Set by requestStop. run checks it before taking each item and leaves its loop once it is
     * true.
     */
    boolean stopped;

    /**
     * Analyzer series built from the first item after a reset. flushAll pads it with zeros and
     * then sets it to null.
     */
    EcgAnalyzer currentBuffer;

    private final double sampleRate;

    /**
     * When true, run polls instead of blocking. The first time the queue is empty, run calls
     * onFlushed and clears this flag.
     */
    volatile boolean draining = false;

    /**
     * Samples per frame, taken from the lead delay. It converts tracker sample counts into frames
     * and back.
     */
    int frameSize;

    /**
     * Index of the latest frame fed, zero frames included. -1 means no series exists, and the next
     * item starts one.
     */
    private int currentIndex = -1;

    private static volatile int instanceCount;

    final ChannelState detectorConfig;

    public Tracker peakDetector;

    final FeatureList featureList;

    public FeatureDetectorListener listener;

    final Context context;

    /**
     * Index of the first buffer ever enqueued. It is set once and is not reset by flushes.
     */
    int startIndex = -1;

    ProgressListener callback;

    private static final String TAG = FeatureDetectorThread.class.getSimpleName();

    HeartRateMonitor statistics = new HeartRateMonitor();

    /**
     * Scratch array of frameSize samples, refilled for each ordinary frame.
     */
    final double[] samples;

    final long startTime;

    /**
     * Milliseconds from entering process to the latest emit.
     */
    volatile long lastDuration;

    /**
     * Holds at most one span, because emitFeatures clears it before adding.
     */
    private final ArrayList<Span> pendingSpans = new ArrayList<>();

    private final PeakTypeTracker peakTypeTracker = new PeakTypeTracker();

    public FeatureDetectorThread(long startTime, ChannelState detectorConfig, FeatureDetectorListener listener, Context context) {
        // The pre-increment gives the first thread the suffix 1.
        super("feature detector thread" + ++instanceCount);
        
        this.detectorConfig = detectorConfig;
        this.startTime = startTime;
        this.context = context;
        this.queue = new LinkedBlockingQueue<>(500);
        this.listener = listener;
        this.featureList = new FeatureList(detectorConfig);
        // frameSize must be set before the sample array and the tracker are built, because
        // createPeakDetector divides by it.
        this.frameSize = detectorConfig.getLeadDelay();
        this.samples = new double[frameSize];
        this.peakDetector = createPeakDetector(detectorConfig);
        sampleRate = detectorConfig.getLeads()[0].getRate();
    }

    /**
     * Reports the features still held followed by the items waiting in the queue, in that order.
     * The queue is read without removing anything.
     */
    private void dumpFeatures() {
        ArrayList<SignalBuffer> result = new ArrayList<>();
        for (int i = 0; i < featureList.size(); i++) {
            result.add((SignalBuffer) featureList.getFeature(i));
        }

        result.addAll(queue);

        if (listener != null) {
            listener.onDumped(result);
        }
    }

    private void flushAll() {
        // Without a series (currentIndex -1), draining and padding are skipped. The loop feeds
        // zero frames until one of them yields events and no features remain held.
        if (currentIndex != -1) {
            while (!process(null) || featureList.size() != 0) {
            }

            if (currentBuffer != null) {
                // Pads the series with zeros up to its analysis threshold and feeds that many
                // samples with no events. For example, 700 samples against a threshold of 1000
                // adds 300 zeros.
                int start = currentBuffer.getSampleCount();
                int size = currentBuffer.getAnalysisThreshold();

                for (int i = start; i < size; i++) {
                    currentBuffer.pushSample(0);
                }

                if (currentBuffer.feed(new ArrayList<Event>(), size - start)) {
                    listener.onBufferFilled(currentBuffer, currentBuffer.getHeartRate());
                }
            }
        }
        // Reported with the list's boundary index even when no series existed.
        listener.onReset(featureList.getStart());

        // Clearing currentIndex makes run build a new series from the next item.
        currentIndex = -1;
        peakDetector.reset();
        currentBuffer = null;
    }

    public void enqueue(SignalBuffer win) {
        if (startIndex == -1) {
            startIndex = win.getIndex();
        }
        // When the queue is full and the thread has ended, the item is dropped instead of blocking
        // forever. With a live thread, put waits for space.
        if (this.queue.remainingCapacity() == 0) {
            Log.e(TAG, "Queue full");
            if (!this.isAlive()) {
                return;
            }
        }
        // Acquired here and released in emitFeatures after the listener has seen the item.
        if (win instanceof SharedResource) {
            ((SharedResource) win).acquire();
        }
        try {
            // An interrupt during put leaves the item out of the queue.
            queue.put(win);
        } catch (InterruptedException ex) {
        }

        if (callback != null) {
            callback.onProgress(queue.size());
        }

    }

    public int pendingSamples() {
        // Frames between the tracker's total and its step plus offset, given in samples. For
        // example, 40 frames, step 10, offset 5 and frameSize 10 give 250.
        return (peakDetector.getFrames() - peakDetector.getStep() - peakDetector.getOffset()) * frameSize;
    }

    int getWindowSize() {
        // Integer division drops a partial frame.
        return peakDetector.getPending() / frameSize;
    }

    int getHistoryLength() {
        return peakDetector.getRemaining() / frameSize;
    }

    EcgAnalyzer createSeries(Tracker td, ChannelState detectorSettings, SignalBuffer win) {
        // Rounds the series length to a multiple of the tracker span. With period 4, frameSize 10
        // and span 25, 10000/4 = 2500, 2500/250 = 10, and (10+1)*25 = 275.
        int size = 10000 / detectorSettings.getFirstLead().getPeriod();
        int strobeSize = td.getFrames() - td.getStep() - td.getOffset();
        size = (size / (frameSize * strobeSize) + 1) * strobeSize;
        EcgAnalyzer res = new EcgAnalyzer(size, td.getFrames(), frameSize, 1000 / detectorSettings.getFirstLead().getPeriod());
        res.setResetTime(0);
        // Starts the series clock at the first item's offset from the lead's reference timestamp,
        // divided by 1000.
        double subtract = win.getTimestamp() - detectorSettings.getTimestamp(detectorSettings.getLeadIndex());
        res.setTimeCursor(subtract / 1000);
        return res;
    }

    Tracker createPeakDetector(ChannelState detectorSettings) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Rate from the lead period; for example, period 4 gives 250.
        float freq = (1000f / detectorSettings.getLeadPeriod());

        if (preferences.getBoolean("custom_detector_settings", false)) {
            // Custom settings are stored in samples and converted to whole frames. Missing keys
            // default to 0, and the threshold defaults to 0.1.
            int interval = preferences.getInt("custom_detector_settings_start", 0) / frameSize;
            int pending = preferences.getInt("custom_detector_settings_actual", 0) / frameSize;
            int step = preferences.getInt("custom_detector_settings_end", 0) / frameSize;
            float level = preferences.getFloat("custom_detector_settings_threshold", 0.1f);

            return new SampleTracker(freq, frameSize, interval, pending, step, level);
        } else {
            // Rounds 4000/(period*frameSize) to the nearest multiple of 10. For example, period 3
            // and frameSize 10 give 133.3, and 13.33+0.5 truncates to 13, so the interval is 130.
            int interval = (int) ((4000.0 / (detectorSettings.getLeadPeriod() * frameSize)) / 10 + 0.5) * 10;
            return new SampleTracker(freq, interval, 1, frameSize, true);
        }
    }

    void emitFeatures(int ix, int count) {

        int win = getHistoryLength();
        // The timestamp lies ahead of now by the tracker history. For example, 5 frames of 10
        // samples at 250 Hz add 200 ms. The product is computed as an int before it is divided by
        // the double rate.
        long ts = System.currentTimeMillis() + (long) (win * frameSize * 1000 / sampleRate);

        ArrayList<Event> indices = peakDetector.getEvents();

        // The series gets this batch's events and count, and onBufferFilled fires when feed
        // reports the series full.
        if (currentBuffer.feed(indices, count)) {
            listener.onBufferFilled(currentBuffer, currentBuffer.getHeartRate());
        }

        int marker = peakDetector.getStep();
        // Frames up to currentIndex minus the tracker step are released below.
        int end = currentIndex - marker;
        // Advances the type history before recording, so this batch's events land in a fresh slot.
        peakTypeTracker.nextFrame();

        for (int i = 0; i < indices.size(); i++) {
            Event je = indices.get(i);
            // Event positions count back from the newest sample. With frameSize 10, currentIndex
            // 100 and position 23, the frame is 98 and the in-frame offset is 10-1-3 = 6. Events
            // on frames no longer held are skipped for observers, statistics and peak type.
            int index = currentIndex - (je.position / frameSize);
            SignalBuffer buff = (SignalBuffer) featureList.featureAt(index);
            if (buff != null) {
                int mSize = frameSize - 1 - (je.position % frameSize);
                buff.addObserver(index, mSize, je.level);
                long pos = buff.getRecordLength() + mSize;
                statistics.onPeak(je.level, pos);
                peakTypeTracker.recordEvent(je.level);
            }
        }

        // With nothing held, the span is recorded with start -1 and no features are reported.
        // Only the latest span is kept.
        pendingSpans.clear();
        if (featureList.size() == 0) {
            pendingSpans.add(new Span(-1, end));
            return;
        } else {
            int spanStart = featureList.getFeature(0).getIndex();
            pendingSpans.add(new Span(spanStart, end));
        }

        ArrayList list = new ArrayList<>();
        // Moves every held feature up to end into list and sets the list's boundary to end.
        featureList.truncate(end, list);

        for (int i = 0; i < list.size(); i++) {
            SignalBuffer feature = (SignalBuffer) list.get(i);
            feature.setFlagged(true);
        }
        // Classified after all events of this batch are recorded. The result is attached at offset
        // 0 of the first released feature.
        RsPeakType peakType = peakTypeTracker.classify();
        statistics.setPeakMode(peakType);

        if (list.size() > 0) {
            SignalBuffer feature = (SignalBuffer) list.get(0);
            feature.addObserver(feature.getIndex(), 0, peakType);
        }

        listener.onFeaturesReady(list, ts);
        // Releases the shared resources acquired in enqueue only after the listener call, so the
        // listener sees them while they are still held.
        for (int i = 0; i < list.size(); i++) {
            SignalBuffer feature = (SignalBuffer) list.get(i);
            if (feature instanceof SharedResource) {
                ((SharedResource) feature).release();
            }
        }
    }

    /**
     * Returns true when the item led to at least one emit. Commands and oversized windows always
     * return true.
     */
    boolean process(SignalBuffer feature) {
        long start = System.currentTimeMillis();
        if (feature != null) {
            if (feature instanceof ControlMessage) {
                ControlMessage message = (ControlMessage) feature;
                switch (message.getCommand()) {
                    case Flush:
                        flushAll();
                        break;
                    case Dump:
                        dumpFeatures();
                        break;
                    case ChangeAnalyzeLead:
                        // Only a LeadChangeMessage carries a lead. The series is flushed under the
                        // old lead before switching, and an unchanged lead does nothing.
                        if (feature instanceof LeadChangeMessage) {
                            Lead lead = ((LeadChangeMessage) feature).getLead();
                            if (detectorConfig.getLead() != lead) {
                                flushAll();
                                detectorConfig.setLead(lead);
                            }
                        }
                        break;
                }
                return true;
            } else
            if (feature instanceof FeatureWindow) {
                boolean res = false;
                FeatureWindow win = (FeatureWindow) feature;
                int size = win.getFrameCount();

                // A window with more frames than the tracker window flushes the series and goes
                // straight to the listener without being held.
                if (size > getWindowSize()) {
                    flushAll();
                    listener.onFeatureAdded(win);
                    return true;
                }
                featureList.addFeature(win);

                // Otherwise the window is held, and one zero frame is pushed for each frame it
                // spans, which advances currentIndex across its range.
                for (int i = 0; i < size; i++) {
                    if (process(null)) {
                        res = true;
                    }
                }
                return res;
            } else {
                featureList.addFeature(feature);
                // currentIndex jumps to this frame's index. run has already filled up to two
                // tracker steps of any gap.
                currentIndex = feature.getIndex();
                feature.getSelectedDoubles(samples);

                boolean flag = false;
                long s = System.currentTimeMillis();

                for (int i = 0; i < samples.length; i++) {
                    currentBuffer.pushSample(samples[i]);
                    int count = peakDetector.push(samples[i]);

                    // callback.onFinish fires only for real frames, never for zero frames.
                    if (count > 0) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                        emitFeatures(i, count);
                        long d = System.currentTimeMillis() - start;
                        lastDuration = d;
                        flag = true;
                    }
                }
                // Progress reports the tracker buffer fill as a range and the series buffer fill
                // as an update.
                if (callback != null) {
                    SampleBuffer sb = peakDetector.getBuffer();
                    callback.onRange(sb.size(), sb.capacity());
                    sb = currentBuffer.getBuffer();
                    callback.onUpdate(sb.size(), sb.capacity());
                }
                // Statistics are sent once per frame, however many emits the frame caused.
                if (flag) {
                    listener.onStatistics(statistics.takeSnapshot());
                }
                return flag;
            }
        } else {
            // A zero frame advances the index by one and feeds frameSize zeros.
            currentIndex++;
            boolean flag = false;
            for (int i = 0; i < samples.length; i++) {
                currentBuffer.pushSample(0);
                int count = peakDetector.push(0);

                if (count > 0) {
                    emitFeatures(i, count);
                    long d = System.currentTimeMillis() - start;
                    lastDuration = d;
                    flag = true;
                }
            }
            if (callback != null) {
                SampleBuffer sb = peakDetector.getBuffer();
                callback.onRange(sb.size(), sb.capacity());
                sb = currentBuffer.getBuffer();
                callback.onUpdate(sb.size(), sb.capacity());
            }
            if (flag) {
                listener.onStatistics(statistics.takeSnapshot());
            }

            return flag;
        }

    }

    /**
     * Sent through the queue, so it is handled on this thread after the items already queued.
     */
    public void requestDump() {
        enqueue(new ControlMessage(ControlMessage.Command.Dump));
    }

    public void requestFlush() {
        enqueue(new ControlMessage(ControlMessage.Command.Flush));
    }

    public void requestStop() {
        // interrupt wakes a blocked take. run catches the exception and then sees stopped.
        stopped = true;
        try {
            interrupt();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void run() {

        while (!stopped) {
            try {
                SignalBuffer feature;
                if (draining) {
                    feature = queue.poll();
                    if (feature == null) {
                        listener.onFlushed();
                        draining = false;
                        continue;
                    }
                } else {
                    feature = queue.take();
                }

                // The first item after a reset builds the series from itself and sets currentIndex
                // one below its index, so it shows no gap.
                if (currentIndex == -1) {
                    currentBuffer = createSeries(peakDetector, detectorConfig, feature);
                    listener.onSeriesCreated(currentBuffer, statistics);
                    currentIndex = feature.getIndex() - 1;
                }
                if (callback != null) {
                    callback.onProgress(queue.size());
                }
                // Gaps are filled with at most two tracker steps of zero frames. For example,
                // currentIndex 100, item 130 and step 10 give min(29, 20) = 20. A duplicate or
                // older index gives no fill.
                int gap = feature.getIndex() - currentIndex;
                if (gap > 1) {
                    int fill = gap - 1;
                    fill = Math.min(fill, peakDetector.getStep() + peakDetector.getStep());
                    for (int i = 0; i < fill; i++) {
                        process(null);
                    }
                }
                process(feature);
            } catch (InterruptedException ex) {
            }
        }
        Log.d("ResearchStatus", String.format("Feature detector thread \"%s\" finished", getName()));
    }

}
