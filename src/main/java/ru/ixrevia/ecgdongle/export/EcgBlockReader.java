/*
 * Turns a stored ECG research into EDF-style export records. The constructor loads the device
 * config and the first file's metadata, and maps the recorded channel count to an output signal
 * count and a block size. getHeader then builds one signal header per output lead plus an
 * annotation signal, and each next() call fills one data record from the stored signal iterator.
 * Recorded leads are copied as raw counts, while I, aVR, aVL and aVF are read as computed values
 * from each signal and rescaled to match the ranges set in fillSignalHeaders. getHeader must run
 * before next(), because next() reads the annotation header and the record duration from the
 * header field.
 */
package ru.ixrevia.ecgdongle.export;

import android.content.Context;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;

import java.util.Iterator;

import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.storage.edf.AnnotationBuffer;
import ru.ixrevia.common.storage.edf.AnnotationHeader;
import ru.ixrevia.common.storage.edf.ChannelLabel;
import ru.ixrevia.common.storage.edf.EdfHeader;
import ru.ixrevia.common.storage.edf.ExportSource;
import ru.ixrevia.common.storage.edf.RecordingInfo;
import ru.ixrevia.common.storage.edf.SampleBuffer;
import ru.ixrevia.common.storage.edf.SignalHeader;
import ru.ixrevia.common.storage.edf.SignalType;
import ru.ixrevia.common.storage.archive.MetadataLoader;
import ru.ixrevia.common.storage.archive.RecordHeader;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.transport.device.ChannelBuffer;

/**
 * Works as an iterator of export records: hasNext and next walk the stored signals, and remove is
 * unsupported.
 */
public class EcgBlockReader implements ExportSource
{
    /*
     * original recording object
     */
    final ResearchStorage storage;
    /*
     * EDF-compliant patient & recording info objects
     */
    final ChannelLabel label;
    final RecordingInfo recordInfo = new RecordingInfo();
    /*
     * internal objects
     */
    final ChannelState device;
    /**
     * Metadata of the first storage event; it supplies the recorded channel count and the total
     * duration.
     */
    final RecordHeader reader;
    /*
     * header object
     */
    private EdfHeader header;
    /**
     * Set only by the Recording constructor, after the chained constructor returns; when null,
     * buildDescription leaves out weight and height.
     */
    private Recording patientInfo;
    /*
     * general properties 
     */
    private final Iterator<CombinedSignal> signalIterator;
    private final int blockBytes;
    /**
     * Total length from the file metadata; getHeader divides it by the per-record duration to
     * count records.
     */
    private final long duration;
    /**
     * Number of exported lead signals, not counting the annotation signal; the constructor derives
     * it from the recorded count, so 2 recorded leads give 6 and 8 give 12.
     */
    protected final int channelCount;
    /**
     * Samples per signal in one exported record; every signal header and every next() call use
     * this same count.
     */
    private final int samplesPerBlock;
    /**
     * Samples per lead delivered by one stored signal, taken from the first lead's buffer size;
     * next() advances by this step and buffer is sized to it.
     */
    final int samplesPerChannel;
    /*
     * block counter
     */
    private int blockIndex;
    /*
     * buffer for generating leads I, aVR, aVL, aVF
     */
    final double[] buffer;
    
    /**
     * Keeps the Recording so the export description can include its weight and height; the
     * ChannelLabel gets null as its first argument.
     */
    public EcgBlockReader(ResearchStorage storage, Context context, Recording patient)
    {
        this(storage, context, new ChannelLabel(null, patient));
        patientInfo = patient;
    }
    
    /**
     * Fills indices 0 to 5 for the six-lead layout: 1 and 2 are the two recorded leads, and 0 and
     * 3 to 5 start from the first lead's header and then get their own label and ranges. Callers
     * add any further leads and the annotation header.
     */
    private void fillSignalHeaders(SignalHeader[] sh)
    {
        /*
         * leads recorded by the device
         */
        sh[1] = createSignalHeader(device.getLeads()[0]);
        sh[2] = createSignalHeader(device.getLeads()[1]);
        /*
         * ECG I
         */
        sh[0] = createSignalHeader(device.getLeads()[0]);
        sh[0].setLabel(Lead.I.name());
        /*
         * computed leads, labelled by their position in the lead order
         */
        for (int i = 3; i < 6; i++)
        {
            sh[i] = createSignalHeader(device.getLeads()[0]);
            sh[i].setLabel(Lead.values()[i].name());
        }
        ChannelBuffer ch1 = device.getLeads()[0];
        int m1 = ch1.getMinSizeValue();
        int M1 = ch1.getMaxSize();
        ChannelBuffer ch2 = device.getLeads()[1];
        int m2 = ch2.getMinSizeValue();
        int M2 = ch2.getMaxSize();
        
        sh[0].setDigitalMin((m1 - M2) / 2);
        sh[0].setDigitalMax((M1 - m2) / 2);
        sh[1].setDigitalMin(m1);
        sh[1].setDigitalMax(M1);
        sh[2].setDigitalMin(m2);
        sh[2].setDigitalMax(M2);
        sh[3].setDigitalMin((int)((m2 / 2. - M1) / 1.5));
        sh[3].setDigitalMax((int)((M2 / 2. - m1) / 1.5));
        sh[4].setDigitalMin((int)((m1 / 2. - M2) / 1.5));
        sh[4].setDigitalMax((int)((M1 / 2. - m2) / 1.5));
        // Index 5 uses (a + b) / 2 with no extra factor, matching the plain lsb next() applies to
        // it; its physical range stays the one copied from the first lead.
        sh[5].setDigitalMin((m1 + m2) / 2);
        sh[5].setDigitalMax((M1 + M2) / 2);
        // Physical ranges in step with the multipliers of next() (x2 for I, x1.5 for aVR and aVL),
        // so that a reader scales every lead back to mV.
        sh[0].setPhysicalMax(ch1.getMaxSizeScaled() * 2);
        sh[0].setPhysicalMin(ch1.getMaxScaled() * 2);
        // Indices 3 and 4 match the 1.5 divisor next() applies to aVR and aVL.
        for (int i = 3; i < 5; i++)
        {
            sh[i].setPhysicalMax(ch1.getMaxSizeScaled() * 1.5);
            sh[i].setPhysicalMin(ch1.getMaxScaled() * 1.5);
        }
    } 
    
    /**
     * Builds the semicolon-separated tag string used both as the annotation header text and as the
     * first record's annotation: the type, then weight and height when known, then the device info
     * name under DEV, the device name under SN and a fixed text under SV.
     */
    private String buildDescription()
    {
        StringBuilder sb = new StringBuilder();
        /*
         * add the type identifier
         */
        sb.append("T:ECG");
        /*
         * patient characteristics
         */
        if (patientInfo != null)
        {
            sb.append(";W:").append(patientInfo.getWeight());
            sb.append(";H:").append(patientInfo.getHeight());
        }
        
        /*
         * device identification
         */
        sb.append(";DEV:").append(device.getDeviceInfo().getName());
        sb.append(";SN:").append(device.getDeviceName());
        sb.append(";SV:").append("1.36.2-pn").append(" (pointCheckupTags)");
        return sb.toString();
    }
    
    /**
     * Builds a fresh header on every call and stores it in the header field, which next() reads
     * later; slots 0 to channelCount - 1 hold the leads and the last slot holds the annotation
     * header. Any channel count other than 1, 3, 6, 8 or 12 throws.
     */
    @Override
    public EdfHeader getHeader()
    {
        header = new EdfHeader();
        /*
         * set patient & recording identification
         */
        header.setPatient(label);
        header.setRecording(recordInfo);
        /*
         * create signal headers
         */
        /*
         * one channel for each lead + 1 for annotations header
         */
        SignalHeader[] sh = new SignalHeader[channelCount+1];
        
        switch (channelCount)
        {
        case 1:
        {
            sh[0] = createSignalHeader(device.getLeads()[0]);
            break;
        }
        case 3:
        {
            for (int i = 0; i < 3; i++)
            {
                sh[i] = createSignalHeader(device.getLeads()[i]);
            }
            break;
        }
        /*
         * number of signal headers depends on source record
         */
        case 6:
        {
            fillSignalHeaders(sh);
            break;
        }
        
        case 8:
        {
            fillSignalHeaders(sh);
            for (int i = 6; i < 8; i++)
            {
                // Output leads 6 and 7 come from recorded leads 2 and 3.
                sh[i] = createSignalHeader(device.getLeads()[i-4]);
            }
            break;
        }
        
        case 12:
        {
            fillSignalHeaders(sh);
            for (int i = 6; i < 12; i++)
            {
                // Output leads 6 to 11 come from recorded leads 2 to 7, the same mapping next()
                // uses when copying.
                sh[i] = createSignalHeader(device.getLeads()[i-4]);
            }
            break;
        }
        
        default:
        {
            throw new UnsupportedOperationException("not implemented for number of channels: " + channelCount);
        }
        }
        /*
         * add annotations header
         */
        int samplesPerRecord = samplesPerBlock * device.getLeadAt(0).getPeriod();
        // One record spans samplesPerBlock samples times the first lead's period; this value is
        // both the record duration and the annotation header's second argument. For 5000 samples
        // and a period of 2 it is 10000.
        long records = samplesPerRecord;
        header.setDuration(records);
        sh[channelCount] = new AnnotationHeader(buildDescription(), records);
        header.setSignals(sh);
        
        /*
         * number of records
         */
        int numberOfRecords;
        // Rounds up so that a partly filled last record is still counted: a duration of 25000 with
        // 10000 per record gives 2, the check 20000 differs from 25000, so the count becomes 3.
        numberOfRecords = (int)(this.duration / records);
        int check = numberOfRecords * samplesPerRecord;
        if (check != this.duration)
        {
            numberOfRecords++;
        }
        header.setNumberOfRecords(numberOfRecords);
        
        return header;
    }
    
    /**
     * Called once from the constructor, after device is loaded, to put the storage start time and
     * the device name into recordInfo.
     */
    void fillRecordInfo()
    {
        recordInfo.setStartDate(storage.getBaseTime());
        recordInfo.setEquipment(device.getDeviceInfo().getName());
    }
    
    /**
     * Ignores the signal index, because every signal header is built with samplesPerBlock samples
     * per record.
     */
    @Override
    public int getSampleCount(int signal)
    {
        return samplesPerBlock;
    }

    /**
     * Counts lead signals only; the annotation signal at index channelCount is not included.
     */
    @Override
    public int getSignalCount()
    {
        return channelCount;
    }

    /**
     * Copies the label and the physical and digital ranges from the channel, and sets the shared
     * samples per record; callers may overwrite the label and ranges afterwards. A prefilter text
     * is added only when the device has a filter with filtering enabled.
     */
    SignalHeader createSignalHeader(ChannelBuffer channel)
    {
        SignalHeader res = new SignalHeader();
        res.setSignalType(SignalType.ECG);
        res.setLabel(channel.getLead().name());
        res.setPhysicalMax(channel.getMaxSizeScaled());
        res.setPhysicalMin(channel.getMaxScaled());
        res.setPhysicalDimension("mV");
        res.setDigitalMax(channel.getMaxSize());
        res.setDigitalMin(channel.getMinSizeValue());
        res.setSamplesPerRecord(samplesPerBlock);
        /*
         * embed filter info
         */
        if (device.getFilter() != null && device.getFilter().isFilteringEnabled())
        {
            res.setPrefilter(device.getFilter().describeEn());
        }
        return res;
    }
    
    /**
     * Fills one record per call by pulling stored signals until samplesPerBlock samples per lead
     * are filled or the iterator ends, so a short last record keeps zeros in its unfilled tail. It
     * then appends an annotation buffer and increments blockIndex.
     */
    @Override
    public SampleBuffer[] next()
    {       
        /*
         * output samples for signal channels
         */
        int[][] samples = new int[channelCount][samplesPerBlock];
        /*
         * here we take first lead to obtain the lsb
         */
        double lsb = device.getLeadAt(0).getRawLevel();
        // Each stored signal contributes samplesPerChannel samples per lead at offset pos; with
        // 5000 samples per record and a buffer size of 250, one call consumes up to 20 signals.
        for (int pos = 0; pos < samplesPerBlock && signalIterator.hasNext(); pos += samplesPerChannel)
        {
            FloatSignal next = signalIterator.next();
            /*
             * fill only available channels
             */
            int[][] block = next.getBuffer();
            // Case labels follow the channelCount values set in the constructor; 6, 8 and 12 share
            // the computed-lead path and differ only in how many extra recorded leads follow it.
            switch (channelCount)
            {
            case 6:
            case 12:
            case 8:
            {
                // buffer is shared across leads; each getDoubleRange overwrites it before scaling.
                next.getDoubleRange(Lead.I, 0, samplesPerChannel, buffer);
                /*
                 * lead I requires different lsb => scale samples and write them
                 * to array
                 */
                scaleSamples(buffer, lsb * 2, samples[0], pos);
                /*
                 * first recorded lead
                 */
                System.arraycopy(block[0], 0, samples[1], pos, samplesPerChannel);
                /*
                 * second recorded lead
                 */
                System.arraycopy(block[1], 0, samples[2], pos, samplesPerChannel);
                /*
                 * the rest is computed leads
                 */
                next.getDoubleRange(Lead.aVR, 0, samplesPerChannel, buffer);
                // aVR and aVL are divided by 1.5 times lsb, and aVF by lsb alone, matching the
                // header ranges from fillSignalHeaders.
                scaleSamples(buffer, lsb * 1.5, samples[3], pos);
                next.getDoubleRange(Lead.aVL, 0, samplesPerChannel, buffer);
                scaleSamples(buffer, lsb * 1.5, samples[4], pos);
                next.getDoubleRange(Lead.aVF, 0, samplesPerChannel, buffer);
                scaleSamples(buffer, lsb, samples[5], pos);
                // Output leads from 6 upward take recorded leads from 2 upward, the same mapping
                // getHeader uses.
                for (int i = 6; i < channelCount; i++)
                {
                    System.arraycopy(block[i - 4], 0, samples[i], pos, samplesPerChannel);
                }
                break;
            }
            
            case 3:
            {
                System.arraycopy(block[0], 0, samples[0], pos, samplesPerChannel);
                System.arraycopy(block[1], 0, samples[1], pos, samplesPerChannel);
                System.arraycopy(block[2], 0, samples[2], pos, samplesPerChannel);
                break;
            }
            
            case 2:
            {
                System.arraycopy(block[0], 0, samples[0], pos, samplesPerChannel);
                System.arraycopy(block[1], 0, samples[1], pos, samplesPerChannel);
                break;
            }
            
            case 1:
            {
                System.arraycopy(block[0], 0, samples[0], pos, samplesPerChannel);
                break;
            }
            }
        }
        
        /*
         * move samples to output data structure
         */
        SampleBuffer[] sb = new SampleBuffer[channelCount + 1];
        // One SampleBuffer per lead in header order, then the annotation buffer in the last slot.
        for (int i = 0; i < channelCount; i++)
        {
            sb[i] = new SampleBuffer(samples[i]);
        }
        /*
         * annotation buffer
         */
        SignalHeader ah = header.getSignals()[channelCount];
        int records = ah.getSamplesPerRecord();
        // Start offset is blockIndex times the record duration; with a duration of 10000, the
        // third call (blockIndex 2) starts its annotations at 20000.
        AnnotationBuffer annotations = new AnnotationBuffer(records, blockIndex * header.getDuration());
        /*
         * create patient/recording description string
         */
        if (blockIndex == 0)
        {
            // Only the first record carries the description annotation, at offset 0.
            annotations.addAnnotation(buildDescription(), 0, 0);
        }
        
        sb[channelCount] = annotations;
        blockIndex++;
        
        return sb;
    }

    /**
     * Stays true while the stored signal iterator has data, so the final record may be only partly
     * filled.
     */
    @Override
    public boolean hasNext()
    {
        return signalIterator.hasNext();
    }

    /**
     * Divides each value by lsb and truncates toward zero, writing source.length values into dest
     * from pos on: 0.75 with lsb 0.5 gives 1, and -0.75 gives -1.
     */
    void scaleSamples(double[] source, double lsb, int[] dest, int pos)
    {
        for (int src = 0; src < source.length; src++, pos++)
        {
            dest[pos] = (int)(source[src] / lsb);
        }
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Loads the device config, opens the stored signal iterator and reads metadata from the first
     * event, which must be a RecordFile or the cast fails; storage must hold at least one event.
     */
    public EcgBlockReader(ResearchStorage storage, Context context, ChannelLabel label)
    {
        this.storage = storage;
        this.label = label;
        device = storage.loadConfig(context);
        /*
         * read the metadata of the first attached file
         */
        MetadataLoader factory = new MetadataLoader((RecordFile)storage.getEvents().get(0));
        reader = factory.getMetadata();
        signalIterator = storage.openRecords();
        blockBytes = reader.getSampleCount(0) * device.getLeads()[0].bufferSize;
        duration = reader.getDuration();
        // Maps recorded channels to exported signals and samples per record: 8 recorded give 12, 4
        // give 8 and 2 give 6 with the computed leads added, while 3 and 1 are exported as
        // recorded. Any other count throws.
        switch (reader.getChannelCount())
        {
        case 8:
        {
            this.channelCount = 12;
            this.samplesPerBlock = 2000;
            break;
        }
        
        case 4:
        {
            this.channelCount = 8;
            this.samplesPerBlock = 3000;
            break;
        }
        
        case 3:
        {
            this.channelCount = 3;
            this.samplesPerBlock = 10000;
            break;
        }
        
        case 2:
        {
            this.channelCount = 6;
            this.samplesPerBlock = 5000;
            break;
        }
       
        case 1:
        {
            this.channelCount = 1;
            this.samplesPerBlock = 10000;
            break;
        }
        
        default:
        {
            throw new UnsupportedOperationException("not implemented for number of channels: " + reader.getChannelCount());
        }
        }
        // Every stored signal must deliver at least this many samples per lead, since next()
        // copies this many from each block row.
        samplesPerChannel = device.getLeadAt(0).bufferSize;
        buffer = new double[samplesPerChannel];
        // Needs device to be loaded, so it runs last.
        fillRecordInfo();
    }
}
