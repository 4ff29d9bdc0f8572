/*
 * Exercises the USB dongle classes under Robolectric. A DongleUsbDevice picks a protocol from
 * vendor and product ids, opens a v1 or v2 transport, runs a v2 session, parses raw replies, and
 * feeds its stamp into PetNetConfig's device check. Devices come from UsbDongleJobTest.dongle, and
 * attach registers them with the shadow UsbManager where the test needs the system to see them.
 * open drives the asynchronous open by idling the main looper until its callback fires, and
 * withStamp presets the stamp an earlier open would leave.
 */
package ru.ixrevia.ecgdongle.model.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.output.DeviceOutput;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.UsbDongleJobTest;
import ru.ixrevia.ecgdongle.model.protocol.v2.AccessCodeReply;
import ru.ixrevia.ecgdongle.model.protocol.v2.EcgDataPacket;
import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.transport.demo.FakeDevice;
import ru.ixrevia.transport.device.DeviceParams;
import ru.ixrevia.transport.device.DeviceSession;
import ru.ixrevia.transport.device.DeviceStamp;
import ru.ixrevia.transport.device.UsbDongle;
import ru.ixrevia.transport.exception.WeirdReplyException;

/**
 * The USB dongle rules the J3 job rests on: which protocol a dongle speaks, the v2 session over the
 * native link (access code, identity, calibrated start, stop), refusal of unknown replies, and the
 * device check on the access code.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDongleV2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers the device with the shadow USB service with permission already granted, and
     * returns it so calls can be chained.
     */
    private UsbDevice attach(UsbDevice usb) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        return usb;
    }

    @Test
    public void vendorAndProductChooseTheProtocol() throws Exception {
        // Product 0x000C under either of these vendor ids maps to protocol 1.
        assertEquals(1, DongleUsbDevice.protocolVersion(UsbDongleJobTest.dongle(0x2C74, 0x000C)));
        assertEquals(1, DongleUsbDevice.protocolVersion(UsbDongleJobTest.dongle(0x21E5, 0x000C)));
        // This vendor and product pair is unsupported: opening throws and the open counter stays
        // at zero, so a refused open is not counted.
        DongleUsbDevice other = new DongleUsbDevice(UsbDongleJobTest.dongle(0x21E5, 0x000D));
        assertFalse(other.isSupported());
        try {
            other.openDongle(context, null, null);
            fail("an unknown dongle must not be opened");
        } catch (RuntimeException expected) {
            assertEquals(0, other.getOpenCounter());
        }
        // openDongle picks the transport class from the ids: product 0x000C gives the v1 transport
        // and 0x000D the v2 one, with no attach or callbacks needed.
        assertTrue(new DongleUsbDevice(UsbDongleJobTest.dongle(0x2C74, 0x000C)).openDongle(context, null, null) instanceof ProtoV1Transport);
        assertTrue(new DongleUsbDevice(UsbDongleJobTest.dongle(0x2C74, 0x000D)).openDongle(context, null, null) instanceof UsbDongleV2);
    }

    @Test
    public void sessionStartsWithTheDonglesAccessCodeAndStops() throws Exception {
        DongleUsbDevice device = new DongleUsbDevice(attach(UsbDongleJobTest.dongle(0x2C74, 0x000D)));
        UsbDongle dongle = device.openDongle(context, null, null);
        // initialise comes first; the test runs the reads and the session after it, in this order.
        dongle.initialise();

        // The first read gives the access code as a stamp with tag 1; its stamp value shows up
        // later as the session timestamp.
        DeviceStamp code = dongle.readData();
        assertEquals(1, code.tag);
        DeviceParams identity = dongle.readParams();
        assertEquals(2, identity.count);

        // the start request carries the access code; the dongle streams only for its own code
        DeviceOutput output = dongle.openSession(null);
        // Opening the session returns no source and an ECG data packet, and leaves the dongle
        // initialised with an open session.
        assertNull(output.source);
        assertTrue(output.packet instanceof EcgDataPacket);
        assertTrue(dongle.isInitialised());
        DeviceSession next = dongle.getDongleSession();
        assertTrue(next.isOpen());
        // The timestamp equals the code read before the session, tying the session to that access
        // code.
        assertEquals(code.stamp, dongle.getTimestamp());

        // Disconnecting clears the initialised flag; the test releases only afterwards, and
        // release leaves the dongle detached.
        dongle.sendDisconnect(true);
        assertFalse(dongle.isInitialised());
        dongle.release();
        assertFalse(dongle.isAttached());
    }

    @Test
    public void repliesOfUnknownTypeAreRefused() throws Exception {
        // The dongle is not attached; parseReply works on a buffer alone.
        UsbDongleV2 v2 = (UsbDongleV2) new DongleUsbDevice(UsbDongleJobTest.dongle(0x2C74, 0x000D)).openDongle(context, null, null);
        ByteBuffer reply = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 1 and 6 followed by the long 5 in little-endian order parse as an access-code
        // reply carrying 5.
        reply.put((byte) 1).put((byte) 6).putLong(5L);
        assertEquals(5L, ((AccessCodeReply) v2.parseReply(reply)).getAccessCode());

        // Type byte 9 is unknown; the default byte order is irrelevant since no multi-byte value
        // follows.
        ByteBuffer unknown = ByteBuffer.allocate(64);
        unknown.put((byte) 1).put((byte) 9);
        try {
            v2.parseReply(unknown);
            fail("unknown reply type");
        } catch (WeirdReplyException expected) {
        }
        // DongleReply.enabled turns an unknown type into a null reply instead of an exception; the
        // flag is static, so the finally block resets it for later tests.
        DongleReply.enabled = true;
        try {
            assertNull(v2.parseReply(unknown));
        } finally {
            DongleReply.enabled = false;
        }
        // an empty read is no reply at all
        assertNull(v2.parseReply(ByteBuffer.allocate(64)));

        // v1: a settings reply without gains is not taken as settings
        ProtoV1Transport v1 = (ProtoV1Transport) new DongleUsbDevice(UsbDongleJobTest.dongle(0x2C74, 0x000C)).openDongle(context, null, null);
        // Bytes 1, 1, 9 with the rest zero: the v1 transport refuses this as settings without
        // gains.
        ByteBuffer settings = ByteBuffer.allocate(64);
        settings.put((byte) 1).put((byte) 1).put((byte) 9);
        try {
            v1.parseReply(settings);
            fail("settings without gains");
        } catch (WeirdReplyException expected) {
        }
    }

    /** A device whose stamp is what its last open left. */
    private static DongleUsbDevice withStamp(UsbDevice usb, DeviceStamp stamp) {
        // The instance initialiser runs after the DongleUsbDevice constructor, so the deviceStamp
        // it sets replaces whatever the constructor left.
        return new DongleUsbDevice(usb) {
            {
                deviceStamp = stamp;
            }
        };
    }

    @Test
    public void deviceLockRefusesForeignAndUnreadDongles() throws Exception {
        // The check answers TRUE, FALSE, or null for undecided, hence assertEquals on Boolean
        // objects; a null device is refused and a FakeDevice accepted.
        assertEquals(Boolean.FALSE, PetNetConfig.instance.isDeviceSupported(null));
        assertEquals(Boolean.TRUE, PetNetConfig.instance.isDeviceSupported(new FakeDevice(2)));
        UsbDevice usb = attach(UsbDongleJobTest.dongle(0x2C74, 0x000D));
        // An attached dongle that was never opened has no stamp read yet, so the answer stays
        // undecided.
        assertNull(PetNetConfig.instance.isDeviceSupported(new DongleUsbDevice(usb)));

        // the code a v2 or v1 dongle reports is refused
        for (UsbDevice each : new UsbDevice[]{usb, UsbDongleJobTest.dongle(0x21E5, 0x000C)}) {
            // Each dongle is attached before the asynchronous open, which must end without an
            // exception, with a tag-1 stamp and settings read; the lock then refuses it.
            DongleUsbDevice opened = new DongleUsbDevice(attach(each));
            AtomicReference<Exception> result = new AtomicReference<>();
            open(opened, result);
            assertNull(result.get());
            assertEquals(1, opened.getDeviceStamp().tag);
            assertNotNull(opened.getSettings());
            assertEquals(Boolean.FALSE, PetNetConfig.instance.isDeviceSupported(opened));
        }

        // a dongle whose code could not be read (tag 0) stays undecided for two opens, then is refused
        DongleUsbDevice unread = withStamp(usb, new DeviceStamp(0));
        // Trace: null is checked after zero, one and two openDongle calls; the third call tips the
        // answer to FALSE, checked after the loop.
        for (int opens = 0; opens < 3; opens++) {
            assertNull(PetNetConfig.instance.isDeviceSupported(unread));
            unread.openDongle(context, null, null);
        }
        assertEquals(Boolean.FALSE, PetNetConfig.instance.isDeviceSupported(unread));
    }

    @Test
    public void dongleThatCannotBeInitialisedLeavesAnUnreadStamp() throws Exception {
        // same ids, but no interface to talk to
        UsbDevice bare = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x2C74, 0x000D, 0, 0, 0,
                "maker", "dongle", "1", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // UsbDevice.Builder needs a serial reader; this stub answers with a fixed
                    // serial.
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        DongleUsbDevice device = new DongleUsbDevice(attach(bare));
        AtomicReference<Exception> result = new AtomicReference<>();
        open(device, result);
        // The failure comes back through the callback, not as a throw; the stamp keeps tag 0, the
        // device stays closed, and the lock is undecided as for an unread dongle.
        assertNotNull(result.get());
        assertEquals(0, device.getDeviceStamp().tag);
        assertFalse(device.isOpen());
        assertNull(PetNetConfig.instance.isDeviceSupported(device));
    }

    /**
     * Waits up to ten seconds, idling the main looper every 10 ms so a callback posted there can
     * run. The callback stores the error before setting done, so once done reads true the result
     * is in place; the last assertion fails the test if the callback never ran.
     */
    private static void open(DongleUsbDevice device, AtomicReference<Exception> result) throws InterruptedException {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        device.open(RuntimeEnvironment.getApplication(), (d, e) -> {
            result.set(e);
            done.set(true);
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("open finished", done.get());
    }
}
