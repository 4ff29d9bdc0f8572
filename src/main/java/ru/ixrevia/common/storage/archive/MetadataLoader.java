/*
 * Loads a record file's header and per-channel analysis summaries once, during construction, and
 * keeps them for the getters. If the path does not exist, exists is set to false and metadata and
 * channelInfos stay null. The analysis is read only when a header was found, and the ArchiveReader
 * is closed before load returns.
 */
package ru.ixrevia.common.storage.archive;

import java.io.File;
import ru.ixrevia.common.ecg.wavelet.RunSummary;
import ru.ixrevia.common.model.RecordFile;

public class MetadataLoader {
    protected RecordHeader metadata;
    protected RunSummary[] channelInfos;
    protected boolean exists;
    protected final RecordFile file;
    protected final String path;

    public MetadataLoader(RecordFile file) {
        this.file = file;
        this.path = file.getFilePath();
        load();
    }



    public RecordHeader getMetadata() {
        return metadata;
    }

    public RunSummary[] getChannelInfos() {
        return channelInfos;
    }

    public String getPath() {
        return path;
    }

    public boolean isExists() {
        return exists;
    }

    void load() {
        File result = new File(path);
        if (!result.exists()) {
            exists = false;
            return;
        }
        exists = true;
        ArchiveReader reader = new ArchiveReader(path);
        metadata = reader.getHeader();
        if (metadata != null) channelInfos = reader.readAnalysis();
        reader.closeFiles();
    }
}
