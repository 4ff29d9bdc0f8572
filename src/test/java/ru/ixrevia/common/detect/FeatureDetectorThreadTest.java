package ru.ixrevia.common.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.channel.ChannelState;
import app.dongle.signal.ComputedLeadSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.SignalBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.common.rhythm.estimate.HeartRateMonitor;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.LoopSignalSource;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * QRS detection, heart-rate estimate and lead auto-selection on a synthetic two-lead signal at the
 * demo device's settings (1000 Hz, chunks of 100 samples).
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureDetectorThreadTest {

    private static ChannelState demoChannel() {
        return new ChannelState(new DemoSettings(new DemoDeviceSettings(2), new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
    }

    /** Chunk number {@code n} of a beat train: narrow R waves every {@code rrMs}, peak in mV per lead, taken shiftMs later. */
    private static ComputedLeadSignal chunk(ChannelState channel, int n, int rrMs, double mvII, double mvIII, int shiftMs) {
        ComputedLeadSignal signal = new ComputedLeadSignal(channel.getLeadCount(), 100, null);
        int[][] rows = signal.getBuffer();
        double[] mv = {mvII, mvIII};
        for (int row = 0; row < rows.length; row++) {
            for (int i = 0; i < 100; i++) {
                int t = ((n - 1) * 100 + i + shiftMs) % rrMs - 200;
                rows[row][i] = (int) (mv[row] * Math.exp(-t * t / 200.0) / channel.leads[row].getFloatScale());
            }
        }
        signal.setConfig(channel);
        signal.setMode(n);
        signal.setIndex(n);
        return signal;
    }

    private static class Listener implements FeatureDetectorThread.FeatureDetectorListener {
        volatile EstimateSnapshot last;
        volatile EcgAnalyzer series;
        final CountDownLatch reset = new CountDownLatch(1);

        public void onBufferFilled(EcgAnalyzer series, double hr) {}
        public void onFeatureAdded(SignalBuffer feature) {}
        public void onFlushed() {}
        public void onFeaturesReady(List<? extends SignalBuffer> features, long timestamp) {}
        public void onSeriesCreated(EcgAnalyzer series, HeartRateMonitor statistics) { this.series = series; }
        public void onDumped(List<? extends SignalBuffer> allFeatures) {}
        public void onReset(int prevFrame) { reset.countDown(); }
        public void onStatistics(EstimateSnapshot snapshot) {
            EstimateSnapshot copy = new EstimateSnapshot();
            copy.intervalRate = snapshot.intervalRate;
            last = copy;
        }
    }

    private static Listener detect(int rrMs, int seconds) throws InterruptedException {
        return detect(rrMs, seconds, 0, 0);
    }

    /**
     * As detect(rrMs, seconds), with chunk number lostChunk never sent (0: none is lost), and the
     * eight chunks from earlyChunk on taken 300 ms later in the train, so a beat there comes early.
     */
    private static Listener detect(int rrMs, int seconds, int lostChunk, int earlyChunk) throws InterruptedException {
        ChannelState channel = demoChannel();
        Listener listener = new Listener();
        FeatureDetectorThread thread = new FeatureDetectorThread(0L, channel, listener, RuntimeEnvironment.getApplication());
        thread.start();
        for (int n = 1; n <= seconds * 10; n++) {
            int shift = earlyChunk > 0 && n >= earlyChunk && n < earlyChunk + 8 ? 300 : 0;
            if (n != lostChunk) thread.enqueue(chunk(channel, n, rrMs, 1.2, 0.7, shift));
        }
        thread.requestFlush();
        assertTrue(listener.reset.await(20, TimeUnit.SECONDS));
        thread.requestStop();
        return listener;
    }

    @Test
    public void detectsBeatsAndEstimatesHeartRate() throws Exception {
        for (int rr : new int[]{600, 800, 1200}) {
            Listener result = detect(rr, 20);
            assertNotNull("no beat statistics at RR " + rr, result.last);
            assertEquals("interval rate at RR " + rr, 60000.0 / rr, result.last.intervalRate, 1.0);
            // The rhythm summary written to analysis.json: the shortest RR and the fastest rate.
            JSONObject summary = result.series.buildResult(0, Double.MAX_VALUE).toJson();
            assertEquals("shortest RR at RR " + rr, rr / 1000.0, summary.getJSONObject("minD").getDouble("l"), 0.005);
            assertEquals("max rate at RR " + rr, 60000.0 / rr, summary.getDouble("max"), 1.0);
        }
    }

    @Test
    public void rateStaysRightPastTheFirstAnalysedBuffer() throws Exception {
        // 40 s is analysed in two buffers (the first one at 24 s); the beats after the first keep their times.
        JSONObject summary = detect(400, 40).series.buildResult(0, Double.MAX_VALUE).toJson();
        assertEquals("min: " + summary, 150.0, summary.getDouble("min"), 1.0);
        assertEquals("max: " + summary, 150.0, summary.getDouble("max"), 1.0);
    }

    @Test
    public void lostChunkKeepsTheBeatTimes() throws Exception {
        // Chunk 100 (9.9 s to 10 s, between two beats) never arrives; it is filled with one chunk of zeros.
        JSONObject summary = detect(800, 20, 100, 0).series.buildResult(0, Double.MAX_VALUE).toJson();
        assertEquals("min: " + summary, 75.0, summary.getDouble("min"), 1.0);
    }

    @Test
    public void earlyBeatIsListedAtItsTimeInTheRecord() throws Exception {
        // RR 800 ms with the R wave of 8.2 s coming at 7.9 s: the summary lists that beat by its
        // time in milliseconds; the longest RR, the one after it, starts at the same beat.
        JSONObject summary = detect(800, 20, 0, 77).series.buildResult(0, Double.MAX_VALUE).toJson();
        assertEquals("events: " + summary, 1, summary.getJSONArray("es").length());
        double earlyBeatMs = summary.getJSONObject("maxD").getDouble("t") * 1000;
        assertEquals("events: " + summary, earlyBeatMs, summary.getJSONArray("es").getLong(0), 50);
    }

    @Test
    public void demoLoopRateDoesNotDependOnTheStartPhase() throws Exception {
        // The demo device's loop asset (set at the app's start: an R wave every 600 samples, 100 bpm), 30 s of it
        // from each of the six chunks of one beat period: every beat is found, whatever the start.
        for (int phase = 0; phase < 600; phase += 100) {
            ChannelState channel = demoChannel();
            LoopSignalSource source = new LoopSignalSource(RuntimeEnvironment.getApplication(), channel);
            source.start();
            for (int skipped = 0; skipped < phase / 100; skipped++) {
                source.nextChunk();
            }
            Listener listener = new Listener();
            FeatureDetectorThread thread = new FeatureDetectorThread(0L, channel, listener, RuntimeEnvironment.getApplication());
            thread.start();
            for (int n = 1; n <= 300; n++) {
                thread.enqueue(source.nextChunk());
            }
            thread.requestFlush();
            assertTrue(listener.reset.await(20, TimeUnit.SECONDS));
            thread.requestStop();
            JSONObject summary = listener.series.buildResult(0, Double.MAX_VALUE).toJson();
            assertEquals("avg from " + phase + " ms: " + summary, 100.0, summary.getDouble("avg"), 1.0);
            assertEquals("min from " + phase + " ms: " + summary, 100.0, summary.getDouble("min"), 1.0);
            assertEquals("max from " + phase + " ms: " + summary, 100.0, summary.getDouble("max"), 1.0);
        }
    }

    @Test
    public void firstRecordedLeadAnalysedUntilTheWidestIsChosen() throws Exception {
        ChannelState channel = demoChannel();
        assertSame(Lead.II, channel.getLead());
        assertEquals(0, channel.getLeadIndex());

        Lead[] chosen = new Lead[1];
        FeatureDetector detector = new FeatureDetector(channel, channel.getLeadOptions(), lead -> chosen[0] = lead);
        detector.start();
        for (int n = 1; n <= 100 && chosen[0] == null; n++) {
            detector.enqueue(chunk(channel, n, 700, 0.5, 1.5, 0));
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 100 && chosen[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        detector.requestStop();
        assertSame(Lead.III, chosen[0]);
        channel.setLead(chosen[0]);
        assertEquals(1, channel.getLeadIndex());
    }
}
