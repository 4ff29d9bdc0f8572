/*
 * Builds a panel that reports dongle connection status. setReport writes an optional error name
 * and one line per attached USB device, each classified by the USB device manager and the config
 * support check. show attaches the panel to a host, and dismiss or the close button detaches it.
 * The view is inflated once in the constructor and reused, so show first removes it from any
 * previous parent. The copy button puts the current report text on the clipboard.
 */
package ru.ixrevia.ecgdongle.status;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.model.ConnectionError;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.manager.device.AbstractDeviceManager;

public class DongleInfoPanel {

    private final ConstraintLayout root;
    private final View closeButton;
    private final View copyButton;
    private final TextView reportText;

    public DongleInfoPanel(ViewGroup host) {
        // Inflated without attaching, so the layout params are supplied by whichever host show
        // uses.
        root = (ConstraintLayout) LayoutInflater.from(host.getContext())
                .inflate(R.layout.v_dongle_detection_info, host, false);
        closeButton = root.findViewById(R.id.closeButton);
        copyButton = root.findViewById(R.id.copyButton);
        reportText = root.findViewById(R.id.reportTextView);

        closeButton.setOnClickListener(this::onCloseClick);
        copyButton.setOnClickListener(this::copyReport);
        // Caps the width at 480 dp converted to pixels; at density 2.0 that is 960 px.
        root.setMaxWidth((int) (480 * root.getResources().getDisplayMetrics().density));
    }

    /**
     * Gives the panel 8 dp margins on every side, pins it to the top and centres it horizontally
     * in a RelativeLayout host.
     */
    private DongleInfoPanel placeInRelative(RelativeLayout host) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
        params.rightMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
        params.topMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
        params.leftMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        host.addView(root, params);
        return this;
    }

    private void copyReport(View v) {
        Context context = root.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence report = reportText.getText();
        // The report text is used as both the clip label and its content.
        ClipData clip = ClipData.newPlainText(report, report);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Prints both IDs in decimal; vendor 1 and product 2 give "VID:1 PID:2".
     */
    private String describeDevice(UsbDevice device) {
        return String.format(Locale.US, "VID:%d PID:%d",
                device.getVendorId(),
                device.getProductId());
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Returns null when no USB manager is registered or getDeviceList throws NullPointerException;
     * the caller treats null like an empty list.
     */
    private HashMap<String, UsbDevice> listUsbDevices() {
        if (PetNetConfig.instance.getDeviceManager().findManager(DeviceType.USB) == null) {
            return null;
        }
        UsbManager manager = (UsbManager) root.getContext().getSystemService(Context.USB_SERVICE);
        try {
            return manager.getDeviceList();
        } catch (NullPointerException exc) {
            return null;
        }
    }

    /**
     * Appends nothing at all when no USB manager exists. Otherwise it writes one
     * newline-terminated line per device with its name, IDs and classification.
     */
    private void appendDeviceStatus(StringBuilder stringBuilder) {
        AbstractDeviceManager manager = PetNetConfig.instance.getDeviceManager()
                .findManager(DeviceType.USB);
        if (manager == null) {
            return;
        }
        HashMap<String, UsbDevice> deviceList = listUsbDevices();
        // The no-device message ends without a newline.
        if (deviceList == null || deviceList.size() == 0) {
            stringBuilder.append("No connected devices found");
            return;
        }
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            String devName = entry.getKey();
            UsbDevice usbDevicel = entry.getValue();
            // A null result means the manager does not recognise this USB device.
            IDevice device = manager.findDevice(usbDevicel);
            stringBuilder.append(devName)
                    .append(": ")
                    .append(describeDevice(usbDevicel));
            if (device == null) {
                stringBuilder.append(" (Not ECG Dongle)");
            } else {
                // The support check has three states, with null meaning not yet determined.
                Boolean compat = PetNetConfig.instance.isDeviceSupported(device);
                if (compat == null) {
                    stringBuilder.append(" (checking)");
                } else if (compat) {
                    stringBuilder.append(" (ECG Dongle OK)");
                } else {
                    stringBuilder.append(" (Non-compatible ECG Dongle)");
                }
            }

            stringBuilder.append("\n");
        }
    }

    /**
     * A RelativeLayout host gets the top-centred placement; any other host gets MarginLayoutParams
     * with 8 dp margins. bringToFront draws the panel above its siblings, and returning this
     * allows chaining, as in new DongleInfoPanel(host).setReport(err).show(host).
     */
    public DongleInfoPanel show(ViewGroup host) {
        ViewParent parent = root.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(root);
        }
        if (host instanceof RelativeLayout) {
            placeInRelative((RelativeLayout) host);
        } else {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
            params.rightMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
            params.topMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
            params.leftMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
            host.addView(root, params);
        }
        root.bringToFront();
        return this;
    }

    /**
     * Does nothing when the panel is not attached.
     */
    public void dismiss() {
        ViewParent parent = root.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(root);
        }
    }

    /**
     * Rebuilds the whole text on each call. A null error omits the Error line, so the report
     * starts with its heading and goes straight to the device lines.
     */
    public DongleInfoPanel setReport(ConnectionError connError) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Dongle connection report\n");
        if (connError != null) {
            stringBuilder.append("Error: ").append(connError.name()).append("\n");
        }
        appendDeviceStatus(stringBuilder);
        reportText.setText(stringBuilder);
        return this;
    }
}
