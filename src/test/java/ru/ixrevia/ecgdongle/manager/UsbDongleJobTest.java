/*
 * Builds a fake USB HID device with dongle(), registers it with Robolectric's UsbManager shadow,
 * and drives the launcher activity in three ways. The dongle arrives by an attach intent, is
 * already present and permitted at start, or is held until a permission broadcast grants access.
 * The device is read back from PetNetConfig.instance's device manager and polled by awaitOpen
 * until it has a stamp and is no longer connecting. Results are read from the latest dialog, the
 * fragment in fragmentContainer, and the stamp's tag, and stopApp destroys whatever activity
 * launch stored.
 */
package ru.ixrevia.ecgdongle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import ru.ixrevia.ecgdongle.MainLooper;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.petnet.R;

/**
 * J3: a protocol-v2 dongle (the native-lib stand-in) is attached while the app runs; the app opens
 * it, reads its identity and access code, and the start button ends in the incompatible-device
 * dialog because the device lock refuses the dongle's access code.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDongleJobTest {

    /**
     * Only vendor and product vary; everything else is fixed: one configuration holding one HID
     * interface with an interrupt IN and OUT endpoint pair, and a serial reader.
     */
    public static UsbDevice dongle(int vendor, int product) {
        // By the USB convention, address 0x81 has the direction bit set and is IN, while 0x01 is
        // OUT; both take 64-byte packets with interval 1.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "ecg", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0,
                "maker", "dongle", "1", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * launch sets this field, so stopApp can destroy the activity even in tests that keep their
     * own local copy.
     */
    private ActivityController<? extends Activity> controller;

    /** Stops the page, as leaving the app does: the dongle manager lets go of its dongle. */
    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Resolves the launcher class from the manifest's launch intent instead of naming it, runs
     * setup through resume, then idles so work posted during start has run.
     */
    private ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Polls for up to 5000 ms in 10 ms steps, idling the main looper on each pass so opening work
     * posted there can progress. On timeout it simply returns, so callers assert the stamp
     * themselves.
     */
    private static void awaitOpen(IDevice device) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The loop continues while either part holds: a stamp already set while still connecting
        // keeps it waiting.
        while ((device.getDeviceStamp() == null || device.isConnecting()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedDongleWithForeignAccessCodeGetsIncompatibleDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This local hides the field, which launch has already set, so teardown still works.
        ActivityController<? extends Activity> controller = launch(context);
        Activity activity = controller.get();

        // the dongle is plugged in; the system delivers the attach intent (with its permission)
        UsbDevice usb = dongle(0x2C74, 0x000D);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // true registers the device with permission already granted; the attach intent alone does
        // not make the UsbManager know the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb);
        // newIntent delivers the attach intent to the running activity instead of starting a new
        // one.
        controller.newIntent(attached);

        // A non-null USB device shows the attach was picked up.
        IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(DeviceType.USB);
        assertNotNull(device);
        awaitOpen(device);
        assertNotNull(device.getDeviceStamp());

        // The click has to come after awaitOpen: the dialog depends on the access code read while
        // opening.
        activity.findViewById(R.id.deviceConnectedBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The platform's android.R.id.message view holds the dialog's body text.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.incompatibleDevice), message.getText().toString());
    }

    /**
     * A v1 dongle already plugged in and permitted when the app starts: the app opens the research
     * page by itself, the device check refuses the dongle's access code, and the page hands over to
     * the detection page with the incompatible-device dialog.
     */
    @Test
    public void donglePermittedBeforeStartIsRefusedOnTheResearchPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This dongle differs from the other tests' only in its product id, and is registered as
        // permitted before anything starts.
        UsbDevice usb = dongle(0x2C74, 0x000C);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // Robolectric binds nothing by itself: the research service is created and its binder handed out.
        ServiceController<DongleResearchService> service = Robolectric.buildService(DongleResearchService.class).create();
        Intent bind = new Intent(app, DongleResearchService.class);
        // Any bind with this intent is handed this service's binder; the service is created but
        // never started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DongleResearchService.class), service.get().onBind(bind));

        // Launch must follow the binding setup so that the app's bind at start finds a binder.
        AppCompatActivity activity = (AppCompatActivity) launch(app).get();
        MainLooper.waitFor(() -> page(activity) instanceof DongleDetectionFragment);
        // The page itself is the failure message, so a failed check names the fragment actually
        // shown.
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof DongleDetectionFragment);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.incompatibleDevice),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static Object page(AppCompatActivity activity) {
        // null when the container holds no fragment yet, which fails the instanceof check instead
        // of throwing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void dongleWithoutPermissionOpensOnlyOnceGranted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = launch(context);
        UsbDevice usb = dongle(0x2C74, 0x000D);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // false registers the device without permission, so the app has to ask before opening.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, false);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb);
        controller.newIntent(attached);
        // held, asked for permission, not opened
        controller.newIntent(attached);
        // Two attach intents for the same unpermitted device leave a device registered but with no
        // stamp.
        IDevice device = PetNetConfig.instance.getDeviceManager().getDevice(DeviceType.USB);
        assertNotNull(device);
        assertEquals(null, device.getDeviceStamp());

        // This is a template only; each broadcast copies it, so the two answers never share a
        // granted extra.
        Intent answer = new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb);
        // A refusal must not start connecting or leave a stamp behind.
        context.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.isConnecting());
        assertEquals(null, device.getDeviceStamp());

        // The shadow's permission is granted to match the broadcast that follows.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        context.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again, so the checks follow whatever device the manager holds after the grant.
        IDevice granted = PetNetConfig.instance.getDeviceManager().getDevice(DeviceType.USB);
        awaitOpen(granted);
        assertNotNull(granted.getDeviceStamp());
        assertEquals(1, granted.getDeviceStamp().tag);
    }
}
