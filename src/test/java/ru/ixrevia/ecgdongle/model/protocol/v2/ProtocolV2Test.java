/*
 * Checks the v2 64-byte report format without Android. Each outgoing request is encoded, and its
 * byte 1 is compared with a local bitwise CRC-8 over bytes 2 to 63. Replies are built by hand with
 * report() in little-endian order and handed to the reply classes. Settings pages are applied to
 * SettingsV2 objects of 2, 3, 4 and 8 channels to show which channels each page fills and when
 * isCalibrated turns true. The data test reads 16-bit samples from two channels, interleaved and
 * cut short by the buffer limit.
 */
package ru.ixrevia.ecgdongle.model.protocol.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;

import app.util.Crc8;
import ru.ixrevia.ecgdongle.model.reply.DongleRequest;
import ru.ixrevia.ecgdongle.model.settings.SettingsV2;
import ru.ixrevia.transport.device.DeviceParams;

/**
 * The v2 wire format the dongle session rests on: request checksums and layouts, and how identity,
 * access code, settings pages and data reports are read.
 */
public class ProtocolV2Test {

    /** CRC-8, polynomial 0x31, start 0xFF, no reflection, no final XOR; bit by bit. */
    private static int crc8(byte[] data, int from, int to) {
        int crc = 0xFF;
        for (int i = from; i < to; i++) {
            // The mask stops sign extension: (byte) 0xF7 is -9 and would otherwise XOR in
            // 0xFFFFFFF7.
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                // Shift left one bit, XOR the polynomial when the bit shifted out was set, and
                // keep 8 bits.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x31) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        // Covers the half-open range from..to-1.
        return crc;
    }

    private static ByteBuffer report(int... header) {
        // Zero-filled and little-endian; the header bytes come first and the position stays after
        // them, so callers append fields directly.
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (int h : header) {
            b.put((byte) h);
        }
        return b;
    }

    @Test
    public void requestsCarryTheirChecksumAndFields() {
        // the standard check value of this CRC-8 (CRC-8/NRSC-5) over "123456789"
        assertEquals((byte) 0xF7, Crc8.checksum("123456789".getBytes(), 0, 9));

        DongleRequest[] requests = {new ReadIdentityRequest(), new GetAccessCodeRequest(),
                new ReadSettingsRequest(2), ControlRequestV2.stop(),
                ControlRequestV2.start(0x1122334455667788L, 8, 5, 1)};
        // Expected byte 2 for each request by index; stop and start share 0x02.
        int[] reportNumbers = {0x03, 0x06, 0x01, 0x02, 0x02};
        for (int i = 0; i < requests.length; i++) {
            byte[] bytes = requests[i].getBuffer().array();
            assertEquals(64, bytes.length);
            assertEquals(2, bytes[0]);
            assertEquals(reportNumbers[i], bytes[2]);
            // The checksum covers bytes 2 to 63, leaving out byte 0 and the checksum byte itself;
            // the request's toString labels any failure.
            assertEquals(requests[i].toString(), crc8(bytes, 2, 64), bytes[1] & 0xFF);
        }
        assertTrue(new ReadIdentityRequest().expectsReply());
        assertFalse(ControlRequestV2.stop().expectsReply());

        // ReadSettingsRequest(2) writes its page number at byte 7.
        assertEquals(2, requests[2].getBuffer().array()[7]);
        ByteBuffer start = requests[4].getBuffer();
        // Start layout: byte 3 is 1, bytes 4 to 11 hold the long, and bytes 12, 13 and 14 hold the
        // last three arguments in order.
        assertEquals(1, start.get(3));                       // Start
        assertEquals(0x1122334455667788L, start.getLong(4));
        assertEquals(8, start.get(12));
        assertEquals(5, start.get(13));
        assertEquals(1, start.get(14));
        ByteBuffer stop = requests[3].getBuffer();
        assertEquals(0, stop.get(3));                        // Stop
        // Stop writes 0 at byte 3 and leaves the long zero.
        assertEquals(0L, stop.getLong(4));
    }

    @Test
    public void identityAccessCodeAndSettingsReplies() {
        ByteBuffer id = report(1, 3);
        // Header 1, 3, then two longs, three ints and one byte, in the order the identity reply
        // reads them.
        id.putLong(0x0807060504030201L).putLong(0x1817161514131211L).putInt(7).putInt(1000).putInt(33554695).put((byte) 8);
        DeviceParams params = new ReadIdentityReply(id).getIdentity();
        // The second long becomes the UUID's most significant half and the first long its least.
        assertEquals(new UUID(0x1817161514131211L, 0x0807060504030201L), params.uuid);
        assertEquals(7, params.channel);
        assertEquals(1000, params.baudRate);
        assertEquals(8, params.count);

        ByteBuffer code = report(1, 6);
        code.putLong(-2L);
        // A negative code such as -2 round-trips as a signed long.
        assertEquals(-2L, new AccessCodeReply(code).getAccessCode());

        // page 0 of a 3-channel dongle also holds channel 2; a 2-channel dongle is calibrated by it
        SettingsV2 three = new SettingsV2(3, 100);
        // A page's six values are three level and amplitude pairs. On page 0 of a 3-channel
        // dongle, the pair (5, 6) lands on channel 2.
        page(0, 1, 2, 3, 4, 5, 6).applyTo(three, null);
        assertEquals(5.0, three.levels[2], 0);
        assertEquals(6.0, three.amplitudes[2], 0);
        assertTrue(three.isCalibrated());
        SettingsV2 two = new SettingsV2(2, 100);
        page(0, 1, 2, 3, 4, 5, 6).applyTo(two, null);
        assertTrue(two.isCalibrated());

        // 8 channels: page 1 fills channels 2..4, page 2 channels 5..7, and all three pages are needed
        SettingsV2 eight = new SettingsV2(8, 100);
        page(1, 1, 2, 3, 4, 5, 6).applyTo(eight, params);
        page(2, 7, 8, 9, 10, 11, 12).applyTo(eight, params);
        // Pages 1 and 2 alone do not calibrate 8 channels; page 0 may arrive last.
        assertFalse(eight.isCalibrated());
        page(0, 1, 2, 3, 4, 5, 6).applyTo(eight, params);
        assertTrue(eight.isCalibrated());
        // Page 1 pairs (1,2), (3,4) and (5,6) fill channels 2, 3 and 4, so levels[4] is 5. Page 2
        // pairs fill channels 5 to 7, so amplitudes[7] is 12.
        assertEquals(5.0, eight.levels[4], 0);
        assertEquals(12.0, eight.amplitudes[7], 0);
        // this frame size gives channels 0 and 1 their fixed level
        assertEquals(4.843509590535836d, eight.levels[0], 0);
        // Channel 0 takes only its amplitude, 2, from the first pair of page 0.
        assertEquals(2.0, eight.amplitudes[0], 0);
        // a 4-channel dongle takes channels 2 and 3 from page 1, not 4
        SettingsV2 four = new SettingsV2(4, 100);
        page(1, 1, 2, 3, 4, 5, 6).applyTo(four, null);
        // Page 1 gives the pair (3, 4) to channel 3, so levels[3] is 3; the pair (5, 6) has no
        // channel 4 to land on.
        assertEquals(3.0, four.levels[3], 0);
    }

    private static ReadSettingsReply page(int page, double... coefficients) {
        ByteBuffer b = report(1, 1);
        // After the header 1, 1 come a fixed char, three zero bytes and the page number, then the
        // coefficients as doubles.
        b.putChar((char) 0xFFFE).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) page);
        for (double c : coefficients) {
            b.putDouble(c);
        }
        return new ReadSettingsReply(b);
    }

    @Test
    public void dataReportIsInterleavedSignedSamples() {
        ByteBuffer b = report(1, 2, 0x09, 200);
        // Interleaved by channel: channel 0, channel 1, channel 0, channel 1.
        b.putShort((short) -1).putShort((short) 300).putShort((short) 2).putShort((short) -32768);
        b.limit(b.position() + 2);   // a short report: the third sample of channel 0 only
        b.putShort((short) 5);
        // The result comes back as [channel][sample], two by three here, matching the 2 and 3
        // passed.
        EcgDataPacket packet = new EcgDataPacket(b, 2, 3, null);
        assertTrue(packet.getMode().hasFlag1());
        int[][] data = packet.getBuffer();
        assertEquals(-1, data[0][0]);
        assertEquals(300, data[1][0]);
        assertEquals(2, data[0][1]);
        assertEquals(-32768, data[1][1]);
        assertEquals(5, data[0][2]);
        // A sample the short report lacks reads 0, not a value from beyond the limit.
        assertEquals(0, data[1][2]);
        assertTrue(packet.isOpen());
    }
}
