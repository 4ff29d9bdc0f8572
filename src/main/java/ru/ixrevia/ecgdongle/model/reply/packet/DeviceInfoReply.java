/*
 * Parses device identity and rates: bytes 2–9 and 10–17 form a UUID, followed by three
 * little-endian ints at bytes 18, 22 and 26.
 */
package ru.ixrevia.ecgdongle.model.reply.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.transport.device.DeviceParams;

public class DeviceInfoReply extends DongleReply {
    DeviceParams deviceInfo;

    public DeviceInfoReply(ByteBuffer buffer) {
        super(buffer);
        parseDeviceInfo(buffer);
    }

    public DeviceParams getDeviceInfo() {
        return deviceInfo;
    }

    public void parseDeviceInfo(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        long lsbId = buffer.getLong();// [2--9] нижняя часть UUID
        long msbId = buffer.getLong();// [10--17] верхняя часть UUID
        // The high half is read second but passed first, as the UUID constructor expects.
        UUID deviceId = new UUID(msbId, lsbId);
        int usbRate = buffer.getInt();
        int bleRate = buffer.getInt();
        int dataLen = buffer.getInt();
        // The last argument is the constant 2.
        deviceInfo = new DeviceParams(deviceId, usbRate, bleRate, dataLen, 2);
    }
}
