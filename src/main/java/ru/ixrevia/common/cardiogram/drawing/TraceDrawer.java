/*
 * Drives the live sweep. advance turns the elapsed time into a sample count, reads at most 200
 * samples from the stream and hands them to drawWindow. drawWindow stores peak annotations and
 * then feeds the samples into the shared SampleBuffer block by block, rewriting every LeadPath
 * after each portion. A full block advances sampleIndex by one column; at pointsPerLead the column
 * and pixel positions wrap to 0 and cycleCount rises. start must run before advance, because it
 * builds the geometry, the block and the paths.
 */
package ru.ixrevia.common.cardiogram.drawing;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import ru.ixrevia.common.buffer.ReadBatch;
import ru.ixrevia.common.buffer.StreamBuffer;

public class TraceDrawer {
    SampleBuffer block;
    final Lead[] leads;
    final LeadPath[] paths;
    PeakAnnotationRenderer scheduler;
    int pointsPerLead;
    int stride;
    PageLayout geometry;

    final ReadBatch window;
    private final boolean fullQuality;

    final ChannelState settings;
    final int rate;
    final StreamBuffer session;
    int lastStart;
    int blockCount;

    public TraceDrawer(StreamBuffer session, boolean smooth) {
        this.leads = session.sinks;
        paths = new LeadPath[leads.length];
        // The initial capacity matches the 200-sample cap in advance.
        this.window = new ReadBatch(session.getOwner().getProcessor(), 200);
        this.fullQuality = smooth;

        this.session = session;
        settings = session.getOwner();
        this.rate = settings.getLeadPeriod();
    }

    void drawWindow(ReadBatch buffer) {
        // Annotations are stored with the column and block position as they stand before this
        // batch is consumed.
        scheduler.storeAnnotations(buffer, sampleIndex,
                block.writePos);
        lastStart = sampleIndex;
        blockCount = 0;
        if (fullQuality) {
            fillFull(buffer);
        } else {
            fillDecimated(buffer);
        }
    }

    void fillFull(ReadBatch buffer) {
        int n = buffer.count;
        int offset = 0;
        while (offset < n) {
            // readFrom reports how many samples it took, and the loop runs until the whole batch
            // is used. Paths are rewritten after every portion, so a partly filled block is
            // already visible.
            int portion = block.readFrom(buffer, offset);
            offset += portion;
            pixelPos += portion;
            for (int li = 0; li < paths.length; li++) {
                paths[li].fillPoints(sampleIndex, block);
            }
            if (block.isFull()) {
                sampleIndex++;
                blockCount++;
                // With 500 columns, the 500th full block wraps the sweep to column 0 and sets
                // cycleCount to 1.
                if (sampleIndex == pointsPerLead) {
                    sampleIndex = 0;
                    pixelPos = 0;
                    cycleCount++;
                }
                block.reset();
            }
        }
    }

    /**
     * Same loop as fillFull, except that paths receive appendPoints.
     */
    void fillDecimated(ReadBatch buffer) {
        int n = buffer.count;
        int offset = 0;
        while (offset < n) {
            int portion = block.readFrom(buffer, offset);
            offset += portion;
            pixelPos += portion;
            for (int li = 0; li < paths.length; li++) {
                paths[li].appendPoints(sampleIndex, block);
            }
            if (block.isFull()) {
                sampleIndex++;
                blockCount++;
                if (sampleIndex == pointsPerLead) {
                    sampleIndex = 0;
                    pixelPos = 0;
                    cycleCount++;
                }
                block.reset();
            }
        }
    }

    int sampleIndex = 0;
    int pixelPos = 0;
    /**
     * Zero during the first sweep; LeadPath.drawPath then limits drawing to columns already
     * written.
     */
    int cycleCount = 0;

    public int getSampleIndex() {
        return sampleIndex;
    }

    long lastTime = 0;

    public int advance(long currentTime) {

        // The first call only records the time and reads nothing.
        if (lastTime == 0) {
            lastTime = currentTime;
            return 0;
        }

        // The cast applies to the difference before the division: 100 elapsed with a period of 2
        // gives 50 samples.
        int count = (int) (currentTime - lastTime) / rate;
        // The count is capped at 200. If the buffered data spans under 3000 time units, lastTime
        // is moved to exactly 200 periods ago and the remaining lag is dropped; otherwise lastTime
        // stays put so that later calls keep catching up.
        if (count > 200) {
            int buffered = session.getAvailable();
            if (buffered * rate < 3000) {
                lastTime = currentTime - 200 * rate;
            }
            count = 200;
        }
        window.ensureCapacity(count);
        session.read(count, window);
        // lastTime moves only by the samples actually read, so any shortfall carries into the next
        // call.
        lastTime += window.count * rate;
        drawWindow(window);
        return window.count;
    }

    public void start(CardiogramConfig config, int value) {
        // The geometry and annotation renderer are created once and then laid out again on each
        // start.
        if (geometry == null) {
            geometry = new PageLayout(settings);
            scheduler = new PeakAnnotationRenderer(config);
        }
        if (fullQuality) {
            geometry.layout(config, value);
        } else {
            // Without full quality the layout uses a fixed multiplier of 1.
            geometry.layoutFixed(config, value, 1);
        }
        scheduler.setParams(geometry);
        pointsPerLead = geometry.pageCount;
        stride = geometry.getMultiplier();
        // The block and paths are rebuilt to match the new geometry, and every counter is reset so
        // that the sweep restarts at column 0.
        block = new SampleBuffer(stride, settings);
        for (int li = 0; li < paths.length; li++) {
            paths[li] = new LeadPath(geometry, leads[li], this, fullQuality);
        }
        sampleIndex = 0;
        pixelPos = 0;
        cycleCount = 0;
        lastStart = 0;
        blockCount = 0;
        block.reset();
    }

    public int getColumns() {
        return pointsPerLead;
    }

}
