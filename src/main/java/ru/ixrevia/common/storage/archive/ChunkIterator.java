/*
 * Walks the event files of a Research in list order, opening a SampleChannelReader for each and
 * yielding its CombinedSignal blocks as one continuous sequence. The next block is fetched ahead
 * of time, so hasNext only checks whether current is set. A file that fails to open is logged and
 * skipped, and a reader that returns null is closed before the next file is tried. close releases
 * only the reader that is still open.
 */
package ru.ixrevia.common.storage.archive;

import android.util.Log;

import app.dongle.signal.CombinedSignal;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import ru.ixrevia.common.feature.api.EventFactory;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;

public class ChunkIterator implements ClosableIterator<CombinedSignal> {
    SampleChannelReader reader;
    CombinedSignal current;
    final Research source;
    private final List<RecordFile> pending;
    final EventFactory factory;
    int count = 0;

    public ChunkIterator(Research research, EventFactory factory) {
        source = research;
        // A copy is taken so that removing files as they are opened leaves the research's own list
        // unchanged.
        pending = new ArrayList<>(source.getEvents());
        this.factory = factory;
        // Prefetching here makes hasNext correct before the first next call.
        advance();
    }


    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public CombinedSignal next() {
        CombinedSignal chunk = current;
        advance();
        count++;
        return chunk;
    }

    @Override
    public void close() {
        if (reader != null)
            reader.close();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }


    void openNextReader() {
        try {
            // The file is taken from the front of the list, so files are read in their original
            // order.
            reader = new SampleChannelReader(pending.remove(0), factory);
        } catch (IOException e) {
            Log.e(ChunkIterator.class.getSimpleName(),e.getMessage(),e);
            reader = null;
        }
    }

    void advance() {
        current = null;
        // Loops until a block is found; when pending is empty and no reader is open it returns
        // with current still null, which ends iteration.
        while (current == null) {
            while (reader == null) {
                if (pending.size() == 0) return;
                openNextReader();
            }
            readNext();
        }
    }


    void readNext() {
        current = reader.readRecord();
        if (current == null) {
            // An exhausted reader is closed here, so only the reader in use can still be open when
            // close is called.
            reader.close();
            reader = null;
        }
    }
}
