/*
 * Treats a stored research (type code 2) as a source of recorded signal and of channel
 * configuration. openRecords reads the metadata header of the research's first event file and, for
 * the joined storage layout, returns a chunk iterator that builds ECG records from that header's
 * record info. readConfig reads the config JSON from the research directory and parses it with the
 * globally configured channel parser. It also keeps the result in the inherited config field.
 */
package ru.ixrevia.ecgdongle.model.settings;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.util.io.TextFiles;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.archive.ChunkIterator;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.common.storage.archive.RecordHeader;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.export.EcgRecordFactory;

public class ResearchStorage extends Research {

    public ResearchStorage(int profileId) {
        super(profileId);
    }
    public ResearchStorage(Profile profile) {
        super(profile);
    }

    @Override
    public int getResearchType() {
        return 2;
    }

    @Override
    public ClosableIterator<CombinedSignal> openRecords() {
        getEvents().size();
        // Only the first event's file header is read, and its storage type decides the format for
        // the whole research. With an empty event list, get(0) throws.
        MetadataLoader header = new MetadataLoader((RecordFile) getEvents().get(0));
        RecordHeader meta = header.getMetadata();
        // A missing header is reported to the crash reporter, with the path and two existence
        // checks, and null is returned, so callers must handle a null iterator.
        if (meta == null) {
            CrashReporter.report(new Exception(String.format("research has null header. file: %s, fileExists: %b: %b", header.getPath(), header.isExists(), new File(header.getPath()).exists())));
            return null;
        }
        switch (meta.storageType) {
            case Joined: {
                return new ChunkIterator(this, new EcgRecordFactory(meta.recordInfo));
            }
            // Any storage type other than Joined is rejected.
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public ChannelState readConfig(Context context) throws JSONException {
        File dir = new File(getDirectory(context));
        String data = TextFiles.read(new File(dir, RecordHeader.CONFIG_FILE));
        if (data == null) {
            throw new RuntimeException("data is null");
        }
        // The parsed state is stored in the inherited config field before it is returned, so later
        // reads of that field see the same object.
        config = PetNetConfig.instance.getChannelParser().parse(new JSONObject(data));
        return config;
    }

}
