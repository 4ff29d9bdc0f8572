/*
 * Builds a demo recording on disk and in the database, then reads it back through the app's own
 * paths. The first test writes four demo chunks through an archive writer and opens the results
 * page from the completion notification's intent. It then compares the config, header and samples
 * read back with what was written, using copy and join for the expected samples and texts for the
 * page. The other tests check the duration format past 24 hours, the database upgrade from version
 * 2, and that each stored settings version parses back to its own class.
 */
package ru.ixrevia.ecgdongle.model.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.channel.ChannelState;
import app.dongle.signal.AbstractSignal;
import app.dongle.signal.CombinedSignal;
import ru.ixrevia.common.database.DatabaseHelper;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.managers.ProfileManager;
import ru.ixrevia.common.managers.ProfileRegistry;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.archive.ArchiveWriter;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.common.storage.archive.RecordHeader;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.reply.DongleMode;
import ru.ixrevia.ecgdongle.notification2.ResearchCompleteNotification;
import ru.ixrevia.ecgdongle.AppConfig;
import ru.ixrevia.ecgdongle.ui.cards.ResearchResultsFragment;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.demo.DemoDeviceSettings;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.LoopSignalSource;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.common.model.ClosableIterator;

/** J19: a stored research (config, settings, records, header) is read back as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class ResearchStorageTest {

    /**
     * Robolectric's application context; the database, files and resources of every test go
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedResearchReopensOnResultsPageAndForExport() throws Exception {
        // a demo recording, written the way ChunkSaver writes one
        ChannelState state = new ChannelState(new DemoSettings(new DemoDeviceSettings(2),
                new DeviceParams(new UUID(0L, 0L), 1, 1, 1, 2)));
        state.setDiscarded(true);
        LoopSignalSource source = new LoopSignalSource(context, state);
        source.start();
        ResearchStorage research = new ResearchStorage(ProfileManager.getInstance(context).getGuestProfile());
        AbstractSignal chunk = (AbstractSignal) source.nextChunk();
        // A fixed base time keeps the stored research off the clock; the duration is set later
        // from the written header.
        research.setBaseTime(1700000000000L);
        state.setPosition(chunk.getId());
        // The research is saved before the record is opened and again once the writer finishes,
        // and only that second save carries the duration.
        ResearchDatabase.saveResearch(research, context);
        research.saveConfig(context, state);
        RecordHeader meta = RecordHeader.open(context, research, state, "research",
                RecordHeader.StorageMode.Joined, AppConfig.sampleFormat, 1);
        RecordFile file = new RecordFile(meta.getFile(), -1);
        research.addEvent(file);
        ResearchDatabase.saveSample(file, context);
        ArchiveWriter writer = new ArchiveWriter(meta);
        writer.setGain(chunk.getId());
        List<int[][]> written = new ArrayList<>();
        // Each pass keeps a copy of the chunk's samples as expected data, writes the chunk, then
        // pulls the next one, so exactly four chunks end up in the record.
        for (int i = 0; i < 4; i++) {
            written.add(copy(chunk.getBuffer()));
            writer.write(chunk);
            chunk = (AbstractSignal) source.nextChunk();
        }
        writer.finish();
        // The written duration becomes the research's start-time offset, which the reloaded
        // research's getDuration is later compared against.
        research.setStartTimeOffset(writer.getHeader().getDuration());
        ResearchDatabase.saveResearch(research, context);
        // Frames per channel in the record: four times the length of channel 0 of the first chunk,
        // taking every chunk to be that long, as join also does.
        int frames = 4 * written.get(0)[0].length;

        // the results page, opened as the research-complete notification opens it
        Intent tap = shadowOf(new ResearchCompleteNotification(context, research, new StartScanningConfig(null))
                .createContentIntent()).getSavedIntent();
        // The activity starts with the intent the notification's content intent would send, taken
        // out of the pending intent by its shadow; setup drives it through to resumed.
        MainActivityEcgStick main = Robolectric.buildActivity(MainActivityEcgStick.class, tap).setup().get();
        // Runs the main-thread work queued during start-up so the fragment transaction is
        // committed before the page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(page), page instanceof ResearchResultsFragment);
        // the results card reads config and header on a pool thread, then shows them
        String duration = context.getString(R.string.durationAt, research.getFormattedDuration(context.getResources()));
        // Polls for up to ten seconds, idling the main looper each round so results posted back
        // from the pool thread reach the views; if the duration never appears, the assertion below
        // prints every text on the page.
        long end = System.currentTimeMillis() + 10000;
        while (!texts(page.getView()).contains(duration) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(texts(page.getView()).toString(), texts(page.getView()).contains(duration));
        assertTrue(texts(page.getView()).contains(context.getString(R.string.demoResearch)));

        // read back as the results card and the exports read it
        Research stored = ResearchDatabase.loadResearch(research.getId(), context, ProfileRegistry.getInstance(context));
        // Loading by id must give back the same subclass, so config loading and record reading go
        // through ResearchStorage.
        assertTrue(stored instanceof ResearchStorage);
        ChannelState config = stored.loadConfig(context);
        assertNotNull(config);
        assertTrue(config.getDeviceInfo() instanceof DemoSettings);
        // The header is read from the first event's file, the one record added above.
        RecordHeader header = new MetadataLoader(stored.getEvents().get(0)).getMetadata();
        assertEquals(RecordHeader.StorageMode.Joined, header.storageType);
        assertEquals(frames, header.count);
        assertArrayEquals(meta.startPositions, header.startPositions);
        // Sample rates are doubles, compared with a tiny tolerance.
        assertEquals(meta.sampleRate, header.sampleRate, 1e-9);
        assertEquals(research.getDuration(), stored.getDuration());

        ClosableIterator<CombinedSignal> records = stored.openRecords();
        int[][] expected = join(written, meta.channels.length);
        int[][] actual = new int[meta.channels.length][frames];
        int at = 0;
        // Blocks are copied channel by channel into one array per channel, taking each listed
        // channel by its index in the block. Example: with 1000 frames and 512-frame blocks, the
        // first block copies 512 frames and the second min(512, 1000 - 512) = 488, leaving at at
        // 1000.
        while (records.hasNext()) {
            // blocks are of a fixed size; the record ends with its last frame, no block past it
            assertTrue("block past the end of the record", at < frames);
            int[][] block = records.next().getBuffer();
            int length = Math.min(block[meta.channels[0]].length, frames - at);
            for (int c = 0; c < meta.channels.length; c++) {
                System.arraycopy(block[meta.channels[c]], 0, actual[c], at, length);
            }
            at += length;
        }
        records.close();
        // at must land exactly on frames; a smaller value means blocks were not delivered.
        assertEquals(frames, at);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void durationOverADayKeepsItsHours() {
        ResearchStorage research = new ResearchStorage(ProfileManager.getInstance(context).getGuestProfile());
        research.setBaseTime(1700000000000L);
        // (25 * 3600 + 61) * 1000 = 90061000 ms; the expected text keeps 25 hours instead of
        // wrapping to 01:01:01 and pads minutes and seconds to two digits.
        research.setStartTimeOffset((25 * 60 * 60 + 61) * 1000L);
        assertEquals("25:01:01", research.getFormattedDuration(context.getResources()));
    }

    @Test
    public void databaseOfVersionTwoUpgrades() {
        // A database left by version 2 of the app: the upgrade recreates the research tables with every column.
        context.deleteDatabase("data");
        // deleteDatabase clears any earlier test's file; the parent folder is created so
        // openOrCreateDatabase can make the file at the path DatabaseHelper is expected to open.
        context.getDatabasePath("data").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data"), null);
        // Only the version number is set and no research tables are made, so the upgrade has to
        // work from a bare version 2 and end at version 7.
        old.setVersion(2);
        old.close();
        // getWritableDatabase runs the helper's upgrade because the stored version is below the
        // helper's.
        SQLiteDatabase upgraded = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(7, upgraded.getVersion());
        upgraded.close();
    }

    @Test
    public void settingsVersionsParseBackToTheirKind() throws Exception {
        SettingsV1 v1 = new SettingsV1(new DongleMode((byte) 8));
        v1.maxValue = 1000;
        v1.averageValue = 2;
        SettingsV2 v2 = new SettingsV2(4, 1000);
        v2.maxValue = 2731;
        v2.averageValue = 1;
        v2.frequency = 1000;
        v2.freqMultiplier = 8;
        for (int i = 0; i < 4; i++) {
            v2.levels[i] = 1;
            v2.amplitudes[i] = 1;
        }
        DemoDeviceSettings v3 = new DemoDeviceSettings(2);
        // Each ChannelState is serialised with toJson; v1 and v2 go through SettingsParser, the
        // demo settings through DemoSettings.
        JSONObject[] stored = {
                new ChannelState(new SettingsParser(v1, DeviceParams.createDefault())).toJson(),
                new ChannelState(new SettingsParser(v2, DeviceParams.createDefault())).toJson(),
                new ChannelState(new DemoSettings(v3, DeviceParams.createDefault())).toJson(),
        };
        Class<?>[] kinds = {SettingsV1.class, SettingsV2.class, DemoDeviceSettings.class};
        for (int i = 0; i < stored.length; i++) {
            // Re-parsed from its text, so the parser sees plain JSON and not the objects built
            // above.
            JSONObject json = new JSONObject(stored[i].toString());
            assertTrue(PetNetConfig.instance.getChannelParser().isValid(json));
            ChannelState state = PetNetConfig.instance.getChannelParser().parse(json);
            // Index i maps to kinds[i] and to version i + 1: v1 must report 1, v2 2 and the demo
            // settings 3.
            assertEquals(kinds[i], state.getDeviceInfo().getChannelSpec().getClass());
            assertEquals(i + 1, state.getDeviceInfo().getChannelSpec().getVersion());
        }
        // channelCount 4 comes from the first SettingsV2 constructor argument and must survive the
        // round trip.
        assertEquals(4, ((SettingsV2) PetNetConfig.instance.getChannelParser().parse(stored[1])
                .getDeviceInfo().getChannelSpec()).channelCount);

        // an unknown version is not taken by any parser
        JSONObject v4 = new JSONObject(stored[1].toString());
        // Only the version under "di" then "ca" changes and the rest stays valid v2 JSON, so the
        // refusal rests on the version alone.
        v4.getJSONObject("di").getJSONObject("ca").put("v", 4);
        assertFalse(PetNetConfig.instance.getChannelParser().isValid(v4));
    }

    /**
     * Depth-first list of every TextView's text under a view, the view itself first; a null view
     * or a view holding no text gives an empty list.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Clones row by row, so later changes to the chunk's arrays leave the saved expectation as it
     * was.
     */
    private static int[][] copy(int[][] buffer) {
        int[][] result = new int[buffer.length][];
        for (int i = 0; i < buffer.length; i++) {
            result[i] = buffer[i].clone();
        }
        return result;
    }

    /**
     * Concatenates the chunks per channel: chunk k lands at offset k * length, so four chunks of
     * 250 frames fill 0..999 of each channel in write order. Every chunk is taken to be as long as
     * channel 0 of the first.
     */
    private int[][] join(List<int[][]> chunks, int channels) {
        int length = chunks.get(0)[0].length;
        int[][] result = new int[channels][length * chunks.size()];
        for (int k = 0; k < chunks.size(); k++) {
            for (int c = 0; c < channels; c++) {
                System.arraycopy(chunks.get(k)[c], 0, result[c], k * length, length);
            }
        }
        return result;
    }
}
