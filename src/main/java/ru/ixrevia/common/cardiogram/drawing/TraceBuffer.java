/*
 * Pulls sample batches from a StreamBuffer into a ReadBatch, copies them into per-lead float rows
 * and converts them into LeadSeries polylines. produce gives each lead its own row. produceMixed
 * instead cuts row 0 into equal consecutive slices, one slice per lead. Both produce methods
 * advance lastTimestamp by the number of samples read times the lead period, and both return the
 * number of samples read.
 */
package ru.ixrevia.common.cardiogram.drawing;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import ru.ixrevia.common.buffer.ReadBatch;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;

public class TraceBuffer {

    final LeadSeries[] series;

    final ReadBatch window;
    private final ExportSettings quality;

    final ChannelState settings;
    private final float[][] samples;
    final int rate;
    final StreamBuffer session;

    public TraceBuffer(StreamBuffer session,
                       CardiogramConfig sheet) {
        this.quality = sheet.getExportSettings();
        this.leads = sheet.getLeads();
        leadSources = session.sinks;

        series = new LeadSeries[leads.length];

        this.window = new ReadBatch(session.getOwner().getProcessor(),
                sheet.getBlockSize());

        this.session = session;
        settings = session.getOwner();
        this.rate = settings.getLeadPeriod();
        for (int i = 0; i < series.length; i++) {
            series[i] = new LeadSeries(leads[i], sheet);
        }
        writeIndex = 0;
        readIndex = 0;
        // One row per drawn lead (series i fills from row i), each window.capacity samples wide.
        samples = new float[leads.length][window.capacity];
    }

    void fillSamples(ReadBatch window) {
        int n = window.count;
        // Copies n samples into the rows starting at row 0 and column 0.
        this.window.copyInto(samples, 0, 0, n);
        for (int i = 0; i < leads.length; i++) {
            series[i].fill(samples[i], 0, n, quality);
        }
    }

    void fillSamplesOffset(ReadBatch window, int offset) {
        int n = window.count;
        this.window.copyInto(samples, 0, 0, n);

        int remaining = n;

        for (int leadIndex = 0; leadIndex < leads.length; leadIndex++) {
            // Each lead takes up to offset samples of row 0, starting at leadIndex × offset. With
            // a row width of 1200 and 12 leads, offset is 100; if 250 samples were read, the first
            // three leads get 100, 100 and 50, and the rest get 0.
            int portion = Math.min(remaining, offset);
            series[leadIndex].fill(samples[0], leadIndex * offset, portion, quality);
            remaining -= portion;
        }
    }

    public int produce(int count) {
        // Capacity is raised first so that ensureRowWidth can widen the rows before the read and
        // copy use them.
        window.ensureCapacity(count);
        ensureRowWidth();
        session.read(count, window);
        // read available samples from data stream to 'fill' buffer
        lastTimestamp += window.count * rate;
        fillSamples(window);
        return window.count;
    }

    public int produceMixed(int count) {
        window.ensureCapacity(count);
        ensureRowWidth();
        session.read(count, window);
        // read available samples from data stream to 'fill' buffer
        lastTimestamp += window.count * rate;
        fillSamplesOffset(window, samples[0].length / leads.length);
        return window.count;
    }

    /**
     * Only the point counts are cleared; the polylines and rows are kept for reuse.
     */
    public void resetAll() {
        for (int i = 0; i < series.length; i++) {
            series[i].reset();
        }
    }

    private void ensureRowWidth() {
        for (int r = 0; r < samples.length; r++) {
            // Rows only grow, and a replaced row starts empty.
            if (samples[r].length < window.capacity) {
                samples[r] = new float[window.capacity];
            }
        }
    }

    long lastTimestamp = 0;

    final Lead[] leads;
    final Lead[] leadSources;
    int writeIndex;
    int readIndex;

}
