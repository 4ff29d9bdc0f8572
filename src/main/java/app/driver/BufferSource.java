/*
 * Supplies a ByteBuffer on demand to DongleDriver.sendRequest.
 */
package app.driver;

import java.nio.ByteBuffer;

public interface BufferSource {
    ByteBuffer getBuffer();
}
