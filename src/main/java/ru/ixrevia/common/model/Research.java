/*
 * Base class for one recorded study that belongs to a profile; subclasses supply its type and how
 * its channel configuration is read. The study folder is built from the profile's data directory
 * and baseTime, and cached after first use. The configuration file and the record files are looked
 * up under that folder. loadConfig caches the configuration with double-checked locking, and
 * saveConfig writes it as UTF-8 JSON into the same folder. openRecords reads the header of the
 * first record file to choose an iterator over the signal data.
 */
package ru.ixrevia.common.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.util.StringFormats;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.database.IdHolder;
import ru.ixrevia.common.labels.FileUtils;
import ru.ixrevia.common.feature.api.DefaultEventFactory;
import ru.ixrevia.common.storage.archive.ChunkIterator;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.common.storage.archive.RecordHeader;

public abstract class Research implements IdHolder {
    /**
     * Turns baseTime into the study folder name, using the default time zone.
     */
    protected static final DateFormat fileNameFormat = new SimpleDateFormat("yyMMdd_HHmmss");

    protected long startTime;
    long endTime;
    long baseTime;

    int index;
    List<RecordFile> events = new ArrayList<>();
    List<Session2> sessions = new ArrayList<>();
    private String label;
    /**
     * Volatile so that the unlocked first check in loadConfig sees a config published by another
     * thread.
     */
    protected volatile ChannelState config;
    private double heartRateVariability;
    private double heartRate;
    String directory;

    Profile profile;

    @Override
    public void setId(int id) {
        index = id;
    }

    @Override
    public int getId() {
        return index;
    }

    public abstract int getResearchType();

    public Research(int id) {
        index = id;
    }

    public Research(Profile profile) {
        this.profile = profile;
    }

    public void addEvent(RecordFile event) {
        // Every event added is tagged with this study's index through its quality field.
        event.setQuality(index);
        events.add(event);
    }

    public void deleteFiles(Context context) {
        File researchFolder = new File(getDirectory(context));
        if (researchFolder.exists()) {
            FileUtils.deleteRecursive(researchFolder);
        }
    }

    public List<Session2> findSessions(long from, long to) {
        // Walks sessions from last to first and inserts each kept one at the front, so results
        // stay in list order. It stops at the first session from the end whose non-zero
        // getDuration is at most from, and skips sessions starting at or after to. It returns
        // null, not an empty list, when nothing is kept.
        int i = sessions.size() - 1;
        List<Session2> res = null;
        for (; i >= 0; i--) {
            Session2 session = sessions.get(i);
            if (session.getDuration() <= from && session.getDuration() != 0) {
                break;
            }
            if (session.getStartTime() >= to)
                continue;

            if(res == null) {
                res = new ArrayList<>();
            }
            // add to the start
            res.add(0, session);
        }
        return res;
    }

    public abstract ChannelState readConfig(Context c) throws JSONException;

    public long getDuration() {
        // While startTime is 0, the current time is used instead, so a study that has not started
        // reports a growing value. For example, baseTime 1000 and startTime 61000 give 60000 ms.
        return (startTime == 0 ? System.currentTimeMillis() : startTime) - baseTime;
    }

    public String getFormattedDuration(Resources res) {
        return StringFormats.formatDuration(res, getDuration());
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<RecordFile> getEvents() {
        return events;
    }

    public double getHeartRate() {
        return heartRate;
    }

    public double getHeartRateVariability() {
        return heartRateVariability;
    }

    public int getNumber() {
        return index;
    }

    public ClosableIterator<CombinedSignal> openRecords() {
        getEvents().size();
        // Header metadata comes from the first event's file, so an empty events list makes get(0)
        // throw IndexOutOfBoundsException.
        MetadataLoader loader = new MetadataLoader(getEvents().get(0));
        RecordHeader settings = loader.getMetadata();
        // A missing header is reported along with the path and two existence checks, and the
        // caller gets null instead of an iterator.
        if(settings == null) {
            String msg = String.format("research has null header. file: %s, fileExists: %b: %b", loader.getPath(), loader.isExists(), new File(loader.getPath()).exists());
            CrashReporter.report(new Exception(msg));
            return null;
        }
        // Only the Joined storage layout is readable; any other type throws
        // UnsupportedOperationException.
        switch(settings.storageType) {
            case Joined: 
                return new ChunkIterator(this, new DefaultEventFactory(settings.recordInfo, settings.channels));
            default: throw new UnsupportedOperationException();
        }
    }

    public String getLabel() {
        return label;
    }

    public Profile getProfile() {
        return profile;
    }

    public ChannelState loadConfig(Context context) {
        // Fast path without locking. The second check inside synchronized keeps two threads from
        // both reading the file.
        if (config != null) {
            return config;
        }
        try {
            synchronized (this) {
                if (config != null) {
                    return config;
                }
                config = readConfig(context);
                return config;
            }
        } catch (Exception e) {
            Log.e("Holter_tag", "readConfig: ", e);
        }
        return null;
    }

    public String getDirectory(Context context) {
        // Computed once and cached, so a later change of baseTime or profile does not move the
        // folder. getProfile() must be non-null on the first call.
        if(directory == null) {
            directory = String.format("%s/%s", getProfile().getDataDirectory(context), fileNameFormat.format(baseTime));
        }
        return directory;
    }

    public long getBaseTime() {
        return baseTime;
    }

    public boolean existsOnDisk(Context context) {
        return new File(getDirectory(context)).exists();
    }

    public boolean isNotStarted() {
        return startTime == 0;
    }

    public void saveConfig(Context ctx, ChannelState config) {
        File targetDirectory = new File(getDirectory(ctx));
        if (!targetDirectory.exists()) {
            // The mkdirs result is ignored; a failure surfaces as an IOException when the stream
            // opens, which is printed and swallowed.
            targetDirectory.mkdirs();
        }
        File file = new File(targetDirectory, RecordHeader.CONFIG_FILE);

        try {
            OutputStream s = new FileOutputStream(file);
            try {
                s.write(config.toJson().toString().getBytes("UTF8"));
                s.flush();
            } finally {
                s.close();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // The in-memory config is replaced even if the write failed, so loadConfig returns it
        // without rereading the file.
        this.config = config;
    }

    public void setEvents(List<RecordFile> events) {
        this.events = events;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = heartRate;
    }

    public void setHeartRateVariability(double heartRateVariability) {
        this.heartRateVariability = heartRateVariability;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    public void setSessions(List<Session2> sessions) {
        this.sessions = sessions;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTimeOffset(long startTimeOffset) {
        // Offsets are added to baseTime, so setBaseTime must come first. For example, baseTime
        // 5000 and offset 2000 give startTime 7000.
        this.startTime = baseTime + startTimeOffset;
    }
    
    public void setEndTimeOffset(long endTimeOffset) {
        this.endTime = baseTime + endTimeOffset;
    }


}
