/*
 * Streams interleaved multi-channel samples into one zip entry while keeping per-channel sums and
 * counts in the header, then appends the header and, optionally, an analysis.json entry. The
 * constructor opens the archive and the samples entry. writeBlock or write is then called once per
 * block. Finally, either finish or writeAnalysis closes the samples entry, writes the header with
 * its sample count, and closes the stream unless keepOpen is set.
 */
package ru.ixrevia.common.storage.archive;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.dongle.signal.CombinedSignal;
import app.dongle.signal.Signal;
import ru.ixrevia.common.ecg.analysis.EcgAnalyzer;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.rhythm.estimate.EstimateSnapshot;
import ru.ixrevia.common.rhythm.estimate.HeartRateMonitor;

// запись в архив (данные и анализ)
public class ArchiveWriter extends ChannelWriterBase {
    final ZipOutputStream zipOutput;
    final SampleWriter sampleWriter;
    /**
     * Set to false after construction; when true, finish and writeAnalysis leave zipOutput open.
     */
    boolean keepOpen;
    int[] channels;

    public ArchiveWriter(RecordHeader header) throws IOException {
        super(header);
        zipOutput = new ZipOutputStream(new FileOutputStream(header.getFile()));
        zipOutput.putNextEntry(new ZipEntry(header.getEntryName(header.channels[0])));
        // The encoder follows the format of the first listed channel and writes straight into the
        // zip stream, so all channels share this one entry.
        sampleWriter = createWriter(header.formats[header.channels[0]], zipOutput);
        channels = header.channels;
        keepOpen = false;

    }

    public void finish() throws IOException {
        try {
            closeSampleEntry();
            zipOutput.flush();

            // The sample count stored in the header is taken from the first listed channel.
            header.count = header.channelCounts[header.channels[0]];
            ZipEntry headerEntry = new ZipEntry(header.getEntryName());
            zipOutput.putNextEntry(headerEntry);
            header.writeData(zipOutput, true);
            zipOutput.closeEntry();
        } finally {
            if (!keepOpen) zipOutput.close();
        }
    }

    public void writeAnalysis(EcgAnalyzer analyzer, HeartRateMonitor monitor, Research research) throws IOException {
        try {
            closeSampleEntry();
            zipOutput.flush();

            // Without a heart-rate monitor, the header blocks and the stress value are written
            // unchanged.
            if (monitor != null) {
                header.prepare();
                header.blocks[0].reset();
                header.refresh();

                EstimateSnapshot snapshot = monitor.currentEstimate();
                header.stress = snapshot.estimatedRate;
            }

            header.count = header.channelCounts[header.channels[0]];
            ZipEntry headerEntry = new ZipEntry(header.getEntryName());
            zipOutput.putNextEntry(headerEntry);
            header.writeData(zipOutput, true);
            zipOutput.closeEntry();

            ZipEntry analysisEntry = new ZipEntry("analysis.json");
            zipOutput.putNextEntry(analysisEntry);
            writeAnalysisEntry(analyzer, research, zipOutput);
            zipOutput.closeEntry();
        } finally {
            if (!keepOpen) zipOutput.close();
        }
    }

    /**
     * Flushes the encoder's buffered samples before closing the entry, so they land inside the
     * samples entry.
     */
    void closeSampleEntry() throws IOException {
        sampleWriter.flush();
        zipOutput.closeEntry();
    }

    public void scanFile(Context context) {
        MediaScannerConnection.scanFile(context, new String[]{header.getFile()}, null, null);
    }

    public void setGain(int value) {
        for (int i = 0; i < channels.length; i++) {
            int channel = channels[i];
            // startPositions is indexed by channel number, not by position in channels.
            header.startPositions[channel] = header.recordInfo.getOffsetAt(channel, value);
        }
    }

    public void writeBlock(CombinedSignal signal) throws IOException {
        int[][] samples = signal.getBuffer();
        int firstChannelIndex = channels[0];
        int length = samples[firstChannelIndex].length;

        // Samples are interleaved frame by frame: with channels {0, 2} and 3 samples, the order is
        // c0[0], c2[0], c0[1], c2[1], c0[2], c2[2]. Every listed channel's buffer must hold at
        // least as many samples as the first one.
        for (int j = 0; j < length; j++) {
            for (int i = 0; i < channels.length; i++) {
                final int channelIndex = channels[i];
                int sampleValue = samples[channelIndex][j];
                sampleWriter.write(sampleValue);

                // данные для анализа
                header.sums[channelIndex] += sampleValue;
                header.channelCounts[channelIndex]++;
                header.lastValues[channelIndex] = header.recordInfo.getOffsetAt(channelIndex, signal.getId());
            }
        }
        header.totalSamples += signal.length();
    }

    @Override
    public void write(Signal signal) throws IOException {
        // Only combined signals carry one buffer per channel, which writeBlock needs.
        if (!(signal instanceof CombinedSignal)) throw new UnsupportedOperationException();
        writeBlock((CombinedSignal) signal);
    }
}
