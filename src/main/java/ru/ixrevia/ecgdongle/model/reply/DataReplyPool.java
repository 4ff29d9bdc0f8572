/*
 * Hands out reusable data reply objects whose concrete type and array layout follow the configured
 * protocol version. Version 1 builds two-channel LeadDataReply objects and version 2 builds
 * EcgDataPacket objects with the configured channel count. configure or withSize empties the pool
 * and sets the layout under the lock, before any reply is obtained. obtainEmpty and obtainFilled
 * hand replies out. Each reply comes back through recycle when its own release finds the reference
 * count exhausted.
 */
package ru.ixrevia.ecgdongle.model.reply;

import java.nio.ByteBuffer;

import app.util.SizedObjectPool;
import ru.ixrevia.ecgdongle.model.reply.packet.LeadDataReply;
import ru.ixrevia.ecgdongle.model.protocol.v2.EcgDataPacket;

public class DataReplyPool extends SizedObjectPool<DongleDataReply> {
    int version;
    int sampleCount;
    private int channels;

    public DataReplyPool() {
        super(300);
    }

    /**
     * конфигурирует пакеты так, чтобы их можно было использовать
     */
    public DataReplyPool configure(int version, int sampleCount) {
        // clear() runs before the version is checked, so an unknown version still empties the pool
        // and keeps the new version value before it throws.
        synchronized (lock) {
            clear();
            this.version = version;
            this.sampleCount = sampleCount;
            switch (version) {
                case 1: channels = 2; break;
                case 2: channels = 8; break;
                default: throw new RuntimeException("unknown version: " + version);
            }
        }
        return this;
    }

    @Override
    public DataReplyPool withSize(int version, int channels, int sampleCount) {
        synchronized (lock) {
            clear();
            this.version = version;
            this.channels = channels;
            this.sampleCount = sampleCount;
        }
        return this;
    }

    @Override
    protected DongleDataReply create() {
        // For version 1 the channel field is ignored, because LeadDataReply always fixes two
        // channels.
        switch (version) {
            case 1: return new LeadDataReply(sampleCount, this);
            case 2: return new EcgDataPacket(channels, sampleCount, this);
            default: throw new IllegalStateException("don't support config version " + version);
        }
    }

    public DongleDataReply obtainEmpty() {
        return super.obtain(true);
    }

    public DongleDataReply obtainFilled(ByteBuffer buffer) {
        // A pooled reply is reset and re-parsed through readHeader. When the base pool yields
        // null, a fresh reply is built whose constructor parses the buffer. That fresh reply can
        // later enter the pool through recycle if its sizes match.
        DongleDataReply reply = super.obtain(false);
        if (reply != null) {
            reply.readHeader(buffer);
        } else {
            switch (version) {
                case 1: return new LeadDataReply(buffer, sampleCount, this);
                case 2: return new EcgDataPacket(buffer, channels, sampleCount, this);
                default: throw new IllegalStateException("don't support config version " + version);
            }
        }
        return reply;
    }

    @Override
    public void recycle(DongleDataReply pack) {
        // Replies with a different channel or sample count are dropped rather than pooled, so
        // leftovers from an earlier layout are not handed out again.
        if (pack.channels == channels && pack.samples == sampleCount) {
            super.recycle(pack);
        }
    }
}
