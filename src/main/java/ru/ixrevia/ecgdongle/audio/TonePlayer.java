/*
 * Generates a mono 16-bit sine tone at 44100 Hz into a byte buffer once, in the constructor, and
 * replays it through a streaming AudioTrack. The buffer outlives the track: stop releases the
 * track and drops it, and the next play rebuilds it from the same buffer.
 */
package ru.ixrevia.ecgdongle.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TonePlayer {

    ByteBuffer buffer;
    private AudioTrack track;
    private final int streamType;

    public TonePlayer(long durationMillis, double freqHz, int streamType) {

        this.streamType = streamType;

        // Sample count for the duration at 44100 Hz; the default 150 ms gives 6615 samples, or
        // 13230 bytes.
        int samplesCount = (int) (durationMillis * 44100L / 1000L);
        int sz = AudioTrack.getMinBufferSize(
            44100,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );

        // Takes the larger of the platform minimum and the tone's byte length, so a short tone
        // still gets a large enough track buffer.
        int bufferSize = Math.max(sz, samplesCount * 2);

        buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        // Phase step per sample; for 1400 Hz it is about 0.2 radians, roughly 31.5 samples per
        // cycle.
        double sampleStep = 2.0 * Math.PI * freqHz / 44100;

        // 16-bit PCM sine wave; the rest of the buffer stays silent
        for (int i = 0; i < samplesCount; ++i) {
            // Amplitude 32767 keeps every value within short range.
            double m = 32767 * Math.sin(sampleStep * i);
            short s = (short) m;
            buffer.putShort(s);
        }

        createTrack();
    }

    private void createTrack() {
        track = new AudioTrack(
            streamType, //streamType,
            44100, //sample rate
            AudioFormat.CHANNEL_OUT_MONO, //channel config
            AudioFormat.ENCODING_PCM_16BIT, //audio format
            buffer.array().length, //buffer size,
            AudioTrack.MODE_STREAM
        );
    }

    public static TonePlayer createDefault() {
        return new TonePlayer(150, 1400, AudioManager.STREAM_NOTIFICATION);
    }

    public void play() {
        if (track == null) {
            createTrack();
        }
        byte[] buf = buffer.array();
        track.write(buf, 0, buf.length);

        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }
    }

    public void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
