/*
 * Opens the zip entry holding a record file's interleaved samples and returns them block by block
 * as CombinedSignal objects. The constructor reads the header through MetadataLoader, chooses the
 * zip file and entry by storage type, sets the starting block index and chooses a SampleReader
 * from the first channel's format. readRecord then fills one interleaved block from that decoder,
 * splits it per lead and stamps it with its index and elapsed position. close releases the stream
 * and the zip file.
 */
package ru.ixrevia.common.storage.archive;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipFile;
import ru.ixrevia.common.feature.api.EventFactory;
import ru.ixrevia.common.model.RecordFile;

public class SampleChannelReader {
    protected final RecordHeader metadata;
    /**
     * channel is the first listed lead; channels lists every lead in the entry, in interleaving
     * order.
     */
    protected final int channel,channels[];
    protected final ChannelState header; 

	protected final ZipFile zip;
	/**
	 * startIndex is the first block index; nextIndex is the index the next readRecord call uses.
	 */
	protected int startIndex, nextIndex;
	protected final int blockSize;
	/**
	 * blockSize and dataOffset turn a block index into the elapsed value given to the factory.
	 */
	protected final long dataOffset;
	protected final InputStream stream;
	protected SampleReader decoder;
	protected File file;
    private final EventFactory factory;
    /**
     * buffers holds the per-lead output arrays; buffer receives one interleaved block straight
     * from the decoder.
     */
    protected int [][] buffers;
    protected int [] buffer;
    protected int samplesPerChannel;
	

   public SampleChannelReader(RecordFile r, EventFactory factory) throws IOException{
        this.factory = factory;
        // If the record file is missing, metadata stays null and the switch below throws
        // NullPointerException out of the constructor.
        metadata = new MetadataLoader(r).metadata;
        File f = new File(r.getFilePath());
        File dir = f.getParentFile();


       ZipFile opened = null;
       try {
       switch (metadata.storageType) {
           // Single: the samples are in a separate zip file, named by getFileName, in the same
           // directory as the record file.
           case Single:
               this.channel = metadata.channels[0];
               file	= new File(dir, metadata.getFileName(channel));
               zip = opened = new ZipFile(this.file);
               stream	= zip.getInputStream(zip.getEntry(metadata.getEntryName(channel)));
               header   = metadata.recordInfo;

               // The value header.getElapsed returns for this channel's start position becomes the
               // first block index.
               this.startIndex = nextIndex = header.getElapsed(channel,  metadata.startPositions[channel]);
               this.dataOffset = metadata.dataOffsets[channel];
               this.blockSize = header.getLeads()[channel].getBufferSize();
               decoder  = createDecoder();
               channels = metadata.channels;

               break;
           // Joined: the record file itself is the zip, and the entry, start position, offset and
           // block size all come from the first listed channel.
           case Joined:
               channels = metadata.channels;
               this.channel = metadata.channels[0];
               file	= f;
               zip = opened = new ZipFile(this.file);
               stream	= zip.getInputStream(zip.getEntry(metadata.getEntryName(metadata.channels[0])));
               header   = metadata.recordInfo;
               this.startIndex = nextIndex = header.getElapsed(metadata.channels[0],  metadata.startPositions[metadata.channels[0]]);
               this.dataOffset = metadata.dataOffsets[metadata.channels[0]];
               this.blockSize = header.getLeads()[metadata.channels[0]].getBufferSize();

               decoder  = createDecoder();

               break;

           default:
               throw new UnsupportedOperationException();


       }
       // Both modes: these buffers are indexed by lead number, not by position in channels. Only
       // the listed leads get an array, sized by that lead's delay.
       buffers = new int [header.getLeadCount()][];
       int bSize = 0;
       for(int i=0; i < channels.length; i++) {
           int bufSize = header.getLeadDelayAt(channels[i]);

           buffers[channels[i]] = new int[bufSize];
           bSize += bufSize;
       }
       // buffer holds one full interleaved block; two leads with delay 250 each give 500 ints and
       // samplesPerChannel 500/2 = 250.
       buffer = new int [bSize];
       samplesPerChannel = buffer.length / channels.length;
       } catch (IOException | RuntimeException e) {
           if (opened != null) {
               try {
                   opened.close();
               } catch (IOException ignored) {
               }
           }
           throw e;
       }

    }

	/**
	 * The stream and the zip are closed in separate try blocks, so a failure on the first still
	 * closes the second; errors are only printed.
	 */
	public void close(){
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Only the first channel's format and bias are used, so every interleaved lead is decoded by
	 * this one reader.
	 */
	SampleReader createDecoder()  {
		switch(metadata.formats[channel]){
		  // Format61 maps to big-endian 16-bit, Format16 to little-endian 16-bit, Format212 to
		  // signed packed 12-bit, and Format212unsigned to unsigned packed 12-bit minus the
		  // channel's bias.
		  case Format61:
		        return new BigEndian16Reader(stream);
		  case Format16:
		        return new LittleEndian16Reader(stream);
		  case Format212unsigned:
		  {
				int bias = metadata.channelParams[channel].getBias();
		        return new Unsigned12Reader(channel, stream, bias);
		   }
		  case Format212:
		        return new Packed12Reader(channel, stream);
		  default:
			throw new UnsupportedOperationException("Format not supported: "+metadata.formats[channel].name());
		}
	}


    CombinedSignal readRecord()  {
        // With dataOffset 0, blockSize 500 and nextIndex 3, elapsed is 1500.
        long elapsed = (long) (dataOffset + blockSize * nextIndex);
        CombinedSignal s = factory.create(nextIndex, channels, elapsed);
        // The index advances before the read, so a null return still uses up an index.
        nextIndex++;

        try {
            // Both end of data (a read with no sample) and an I/O error end the record with null.
            int count = decoder.read(buffer);
            if(count <= 0) return null;
            // A short last block is padded with zeros.
            if(count < buffer.length) Arrays.fill(buffer, count, buffer.length, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // De-interleave the samples into per-channel buffers
        int ch;
        // Sample x of the i-th listed lead sits at buffer[x*in + i]; with two leads the block is
        // L0,L1,L0,L1 and so on, so buffers[channels[1]][2] comes from buffer[5].
        for (int i = 0, in = channels.length; i < in; i++) {
            ch = channels[i];

            for (int x = 0; x < samplesPerChannel; x++) {
                buffers[ch][x] = buffer[x * in + i];
            }
        }

        // The same buffers arrays are reused and overwritten by every readRecord call.
        s.copyFrom(buffers);
        return s;

    }
}
