/*
 * Callback that receives a packet ByteBuffer together with the DeviceMarker it belongs to.
 */
package app.research.device;

import java.nio.ByteBuffer;

import ru.ixrevia.transport.device.DeviceMarker;

public interface PacketListener {
    void onPacket(DeviceMarker device, ByteBuffer packet);
}
