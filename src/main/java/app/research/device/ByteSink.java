/*
 * Callback that receives data as a ByteBuffer, one buffer per call.
 */
package app.research.device;

import java.nio.ByteBuffer;

public interface ByteSink {

    void onBuffer(ByteBuffer buffer);
}
