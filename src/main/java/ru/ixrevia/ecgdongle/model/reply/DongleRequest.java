/*
 * Base of outgoing messages: each owns a 64-byte little-endian buffer that its subclass fills in
 * its constructor.
 */
package ru.ixrevia.ecgdongle.model.reply;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.driver.BufferSource;

/**
 * Базовый класс для информации, которую отправляем на устройство.
 */
public class DongleRequest extends DongleMessage implements BufferSource {
    protected final ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

    @Override
    public ByteBuffer getBuffer() {
        ((Buffer) buffer).clear();
        return buffer;
    }

    public boolean expectsReply() {
        return false;
    }

}
