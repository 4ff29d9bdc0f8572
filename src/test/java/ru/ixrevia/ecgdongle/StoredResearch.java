package ru.ixrevia.ecgdongle;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import app.channel.ChannelState;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.archive.ArchiveWriter;
import ru.ixrevia.common.storage.archive.RecordHeader;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.FakeDevice;
import ru.ixrevia.transport.demo.LoopSignalSource;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceSession;

/**
 * Test fixture: a finished research of the demo device stored the way ChunkSaver stores one
 * (database rows, config.js, the record zip written by ArchiveWriter), and the intent of the
 * research-complete notification that opens its results page.
 */
public final class StoredResearch {

    private StoredResearch() {
    }

    /** Records about {@code millis} of the demo loop and returns the stored research. */
    public static ResearchStorage record(Context context, long millis) throws Exception {
        // The channel state of the demo device, built as DemoDongle builds it.
        DemoDeviceSettings settings = new DemoDeviceSettings(2);
        DeviceParams info = new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2);
        ChannelState session = new ChannelState(new DemoSettings(settings, info));
        session.setDiscarded(true);
        LoopSignalSource source = new LoopSignalSource(context, session);
        source.start();

        // The database helper (DatabaseSession) outlives a test, so earlier tests' researches stay
        // listed, and a research folder is named by its start second: the start-up cleanup
        // (DongleCleanupUtil) would delete this folder as an earlier research's of the same second.
        // So the first chunk, stamped now less one chunk (AbstractSignal.setConfig), waits for a
        // second of its own.
        long latestSecond = 0;
        for (Research earlier : ResearchDatabase.loadResearchesForProfile(
                ProfileManager.getInstance(context).getGuestProfile(), context)) {
            latestSecond = Math.max(latestSecond, earlier.getBaseTime() / 1000);
        }
        while ((System.currentTimeMillis() - session.getLeads()[0].getTotalSize()) / 1000 <= latestSecond) {
            Thread.sleep(20);
        }
        DeviceSession first = source.nextChunk();
        ResearchStorage research = new ResearchStorage(ProfileManager.getInstance(context).getGuestProfile());
        research.setBaseTime(first.getTimestamp());
        research.setEndTimeOffset(10L * 60L * 1000L);

        // ChunkSaver.setUpStorage
        session.setPosition(first.getId());
        ResearchDatabase.saveResearch(research, context);
        research.saveConfig(context, session);
        RecordHeader meta = RecordHeader.open(context, research, session, "research",
                RecordHeader.StorageMode.Joined, AppConfig.sampleFormat, 1);
        RecordFile file = new RecordFile(meta.getFile(), -1);
        research.addEvent(file);
        ResearchDatabase.saveSample(file, context);
        ArchiveWriter writer = new ArchiveWriter(meta);
        writer.setGain(first.getId());

        int chunkMillis = session.getLeads()[0].getTotalSize();
        DeviceSession chunk = first;
        for (long t = 0; t < millis; t += chunkMillis) {
            writer.write(chunk);
            chunk = source.nextChunk();
        }
        // ChunkSaver.finish
        writer.finish();
        research.setStartTimeOffset(meta.getDuration());
        ResearchDatabase.saveResearch(research, context);
        return research;
    }

    /** The intent of the research-complete notification (ResearchCompleteNotification). */
    public static Intent resultsIntent(Context context, ResearchStorage research) {
        Intent intent = new Intent(context, MainActivityEcgStick.class);
        Page page = Page.forResearch(research, new StartScanningConfig(new FakeDevice(2)));
        page.withFlagSet(1);
        intent.putExtra("ecg.page", page);
        return intent;
    }
}
