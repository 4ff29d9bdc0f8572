package ru.ixrevia.common.storage.archive;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelState;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;

/**
 * Header of a record in WFDB style (the .hea text): a record line "name nsig fs nsamp", one
 * signal line per written channel "entry format[+offset] gain(baseline)/mV adcres adczero initval
 * checksum blocksize", then comment lines with what WFDB has no field for (storage mode, channel
 * numbers, start and end positions, stress, data files). The channel state comes from the
 * config.js that Research.saveConfig writes next to the record.
 * Per-channel arrays are indexed by channel number, not by position in channels.
 */
public class RecordHeader {

    /**
     * Plain: header and data as files in the research folder. Single: one data file per channel.
     * Sequential and Joined: all channels interleaved in the record zip. Parallel: the record is
     * split into several zip blocks.
     */
    public enum StorageMode {Plain, Single, Sequential, Joined, Parallel}

    /** Values of one signal line that the sample readers need. */
    public static class ChannelParams {
        double gain;
        int bias;

        /** ADC value of zero (WFDB adczero); the unsigned 12-bit format is stored around it. */
        public int getBias() {
            return bias;
        }
    }

    /** One data file of the record with the frames it holds; 0 frames means not counted yet. */
    public static class Block {
        final String fileName;
        int frames;

        Block(String fileName, int frames) {
            this.fileName = fileName;
            this.frames = frames;
        }

        public void reset() {
            frames = 0;
        }
    }

    public static final String CONFIG_FILE = "config.js";

    final String name;
    final String path;

    public StorageMode storageType;
    public ChannelState recordInfo;
    public int[] channels;
    public StorageType[] formats;
    public ChannelParams[] channelParams;
    /** Position of the first written chunk, as ChannelState.getOffsetAt gives it. */
    public int[] startPositions;
    /** Position of the last written chunk. */
    public int[] lastValues;
    /** Byte offset of the channel's samples in its data entry. */
    public long[] dataOffsets;
    public int[] channelCounts;
    public long[] sums;
    public Block[] blocks;
    /** Frames in the record (WFDB nsamp). */
    public int count;
    public long totalSamples;
    public double sampleRate;
    public double stress;

    RecordHeader(String name, String path, StorageMode storageType, int channelSlots) {
        this.name = name;
        this.path = path;
        this.storageType = storageType;
        formats = new StorageType[channelSlots];
        channelParams = new ChannelParams[channelSlots];
        startPositions = new int[channelSlots];
        lastValues = new int[channelSlots];
        dataOffsets = new long[channelSlots];
        channelCounts = new int[channelSlots];
        sums = new long[channelSlots];
        for (int i = 0; i < channelSlots; i++) {
            channelParams[i] = new ChannelParams();
        }
    }

    /**
     * A new header for a record of all channels of the state, in the research folder. blockCount
     * data files are named after the record; a single one carries the record name itself.
     */
    public static RecordHeader open(Context context, Research research, ChannelState state, String name,
                                    StorageMode mode, StorageType format, int blockCount) {
        File dir = new File(research.getDirectory(context));
        String extension = mode == StorageMode.Plain ? ".dat" : ".zip";
        Block[] blocks = new Block[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = new Block(blockCount == 1 ? name + extension : name + "_" + i + extension, 0);
        }
        String recordFile;
        switch (mode) {
            case Plain:
                recordFile = name + ".hea";
                break;
            case Single:
                recordFile = name + ".zip";
                break;
            default:
                recordFile = blocks[0].fileName;
                break;
        }

        int leadCount = state.getLeadCount();
        RecordHeader header = new RecordHeader(name, new File(dir, recordFile).getPath(), mode, leadCount);
        header.recordInfo = state;
        header.blocks = blocks;
        header.channels = new int[leadCount];
        for (int ch = 0; ch < leadCount; ch++) {
            header.channels[ch] = ch;
            header.formats[ch] = format;
            header.channelParams[ch].gain = state.getLeadAt(ch).getScale();
        }
        header.sampleRate = state.getLeadAt(0).getRate();
        return header;
    }

    /**
     * Reads a header written by writeData. path is the record file (.hea or .zip); the channel
     * state is read from the config.js in its folder (left null when there is none).
     */
    public static RecordHeader parse(InputStream input, String path) throws IOException {
        List<String> lines = readLines(input);
        List<String> signalLines = new ArrayList<>();
        List<String[]> comments = new ArrayList<>();
        String[] record = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                comments.add(line.substring(1).trim().split("\\s+"));
            } else if (record == null) {
                record = line.split("\\s+");
            } else {
                signalLines.add(line);
            }
        }
        if (record == null) throw new IOException("no record line in " + path);

        String name = record[0];
        int slash = name.indexOf('/');
        if (slash >= 0) name = name.substring(0, slash);
        int signalCount = Integer.parseInt(record[1]);
        double sampleRate = record.length > 2 ? Double.parseDouble(record[2].split("/")[0]) : 250;
        int frames = record.length > 3 ? Integer.parseInt(record[3]) : 0;

        StorageMode mode = path.endsWith(".hea") ? StorageMode.Plain : StorageMode.Joined;
        int[] channels = new int[signalCount];
        for (int i = 0; i < signalCount; i++) channels[i] = i;
        List<Block> blocks = new ArrayList<>();
        String[] starts = null, ends = null;
        long samples = 0;
        double stress = 0;
        for (String[] c : comments) {
            switch (c[0]) {
                case "storage":
                    mode = StorageMode.valueOf(c[1]);
                    break;
                case "channels":
                    for (int i = 0; i < signalCount; i++) channels[i] = Integer.parseInt(c[i + 1]);
                    break;
                case "start":
                    starts = c;
                    break;
                case "end":
                    ends = c;
                    break;
                case "samples":
                    samples = Long.parseLong(c[1]);
                    break;
                case "stress":
                    stress = Double.parseDouble(c[1]);
                    break;
                case "block":
                    blocks.add(new Block(c[1], Integer.parseInt(c[2])));
                    break;
            }
        }

        int slots = 0;
        for (int ch : channels) slots = Math.max(slots, ch + 1);
        RecordHeader header = new RecordHeader(name, path, mode, slots);
        header.channels = channels;
        header.count = frames;
        header.sampleRate = sampleRate;
        header.totalSamples = samples;
        header.stress = stress;
        if (blocks.isEmpty()) blocks.add(new Block(new File(path).getName(), frames));
        header.blocks = blocks.toArray(new Block[0]);

        for (int i = 0; i < signalCount && i < signalLines.size(); i++) {
            int ch = channels[i];
            String[] f = signalLines.get(i).split("\\s+");
            String[] format = f[1].split("\\+");
            header.formats[ch] = StorageType.fromCode(format[0]);
            if (format.length > 1) header.dataOffsets[ch] = Long.parseLong(format[1]);
            if (f.length > 2) header.channelParams[ch].gain = Double.parseDouble(f[2].split("[(/]")[0]);
            if (f.length > 4) header.channelParams[ch].bias = Integer.parseInt(f[4]);
            if (f.length > 6) header.sums[ch] = Long.parseLong(f[6]);
            if (starts != null) header.startPositions[ch] = Integer.parseInt(starts[i + 1]);
            if (ends != null) header.lastValues[ch] = Integer.parseInt(ends[i + 1]);
            header.channelCounts[ch] = frames;
        }
        header.refresh();
        header.recordInfo = readState(new File(new File(path).getParentFile(), CONFIG_FILE));
        return header;
    }

    static ChannelState readState(File file) throws IOException {
        if (!file.exists()) return null;
        StringBuilder text = new StringBuilder();
        try (InputStream input = new FileInputStream(file)) {
            for (String line : readLines(input)) text.append(line).append('\n');
        }
        try {
            return ResearchFactory.getInstance().parseResearch(new JSONObject(text.toString()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static List<String> readLines(InputStream input) throws IOException {
        // The stream is not closed: inside a zip the caller closes the entry.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        List<String> lines = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Writes the header text. With keepOpen the stream stays open, as a zip stream must for its
     * next entry.
     */
    public void writeData(OutputStream out, boolean keepOpen) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(' ').append(channels.length).append(' ').append(number(sampleRate))
                .append(' ').append(count).append('\n');
        for (int ch : channels) {
            ChannelParams params = channelParams[ch];
            sb.append(getEntryName(ch)).append(' ').append(formats[ch].getCode());
            if (dataOffsets[ch] != 0) sb.append('+').append(dataOffsets[ch]);
            // adcres 0 leaves the resolution unspecified; initval and block size stay 0.
            sb.append(' ').append(number(params.gain)).append('(').append(params.bias).append(")/mV")
                    .append(" 0 ").append(params.bias).append(" 0 ").append((short) sums[ch]).append(" 0\n");
        }
        sb.append("#storage ").append(storageType.name()).append('\n');
        sb.append("#channels");
        for (int ch : channels) sb.append(' ').append(ch);
        sb.append("\n#start");
        for (int ch : channels) sb.append(' ').append(startPositions[ch]);
        sb.append("\n#end");
        for (int ch : channels) sb.append(' ').append(lastValues[ch]);
        sb.append("\n#samples ").append(totalSamples).append('\n');
        sb.append("#stress ").append(number(stress)).append('\n');
        for (Block block : blocks) {
            sb.append("#block ").append(block.fileName).append(' ').append(block.frames).append('\n');
        }
        out.write(sb.toString().getBytes("UTF-8"));
        out.flush();
        if (!keepOpen) out.close();
    }

    static String number(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) return Long.toString((long) value);
        return String.format(Locale.US, "%s", value);
    }

    /** Takes the frame count from what was written: every written channel holds one value per frame. */
    public void prepare() {
        count = channelCounts[channels[0]];
    }

    /** The frames that no block holds go to the first block not counted yet (a new or reset one). */
    public void refresh() {
        int held = 0;
        for (Block block : blocks) held += block.frames;
        for (Block block : blocks) {
            if (block.frames == 0) {
                block.frames = count - held;
                break;
            }
        }
    }

    /** Length of the record in milliseconds. */
    public long getDuration() {
        return Math.round(count * 1000.0 / sampleRate);
    }

    /** Frames held by the given data block. */
    public int getSampleCount(int block) {
        return blocks[block].frames;
    }

    public int getChannelCount() {
        return channels.length;
    }

    /** The record file, the one RecordFile points to. */
    public String getFile() {
        return path;
    }

    public String getFileName(int index) {
        return blocks[index].fileName;
    }

    public String getEntryName() {
        return name + ".hea";
    }

    /** Entry holding the channel's samples; all channels share one except in Single mode. */
    public String getEntryName(int channel) {
        return storageType == StorageMode.Single ? name + "_" + channel + ".dat" : name + ".dat";
    }
}
