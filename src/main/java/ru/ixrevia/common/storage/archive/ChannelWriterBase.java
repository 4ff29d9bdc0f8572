package ru.ixrevia.common.storage.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

import app.dongle.signal.Signal;
import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.model.Research;

/**
 * Base of the record writers: holds the header and picks the sample encoder for a format.
 */
public abstract class ChannelWriterBase {
    protected final RecordHeader header;

    public ChannelWriterBase(RecordHeader header) {
        this.header = header;
    }

    public RecordHeader getHeader() {
        return header;
    }

    /**
     * Encoder writing samples of the given format to out. The unsigned 12-bit format is read
     * only.
     */
    SampleWriter createWriter(StorageType type, OutputStream out) {
        switch (type) {
            case Format16:
                return new LittleEndian16Writer(out);
            case Format61:
                return new BigEndian16Writer(out);
            case Format212:
                return new Packed12Writer(out);
            default:
                throw new UnsupportedOperationException("Format not supported: " + type.name());
        }
    }

    /**
     * Writes the analysis as a JSON array holding one summary over the whole research (times in
     * seconds from its start); ArchiveReader.readAnalysis reads it back.
     */
    void writeAnalysisEntry(EcgAnalyzer analyzer, Research research, ZipOutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        array.put(analyzer.buildResult(0, research.getDuration() / 1000.0).toJson());
        out.write(array.toString().getBytes("UTF-8"));
    }

    public abstract void write(Signal signal) throws IOException;
}
