/*
 * Stores the app's USB reply workaround as a ReplyMode ordinal in the "crutchesUsb" preferences,
 * along with the timestamp of the last dongle session. USB timeouts, unexpected replies and poor
 * session statistics call saveMode, which merges the new mode into the stored one through
 * ReplyMode.combine on the main thread. getMode reads the mode back and sets DongleReply.enabled
 * to match. When FeatureFlags.enabled is false, reads return ReplyMode.No and saves do nothing.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.flags.FeatureFlags;

import ru.ixrevia.ecgdongle.model.reply.DongleReply;
import ru.ixrevia.transport.device.DeviceGeometry;
import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.ReplyMode;
import ru.ixrevia.transport.device.UsbDongle;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;

public class UsbCrutches {

    private static void resetLegacyCrutches(SharedPreferences sPrefs) {
        int resetCounter = sPrefs.getInt("dongle.crutches.resetCounter",0);
        // Runs on every getMode call but acts only once: when the counter is below 2, it removes
        // the stored mode and sets the counter to 2, so later calls skip this step.
        if (resetCounter < 2) {
            // One-time reset of the stored crutches
            sPrefs.edit().putInt("dongle.crutches.resetCounter",2)
                    .remove("dongle.crutches").apply();
        }
    }

    public static void setMode(Context context, ReplyMode mode) {
        final ReplyMode replyMode = getMode(context);
        saveMode(replyMode.combine(mode), null, context);
    }

    public static long getLastSessionTime(Context context) {
        SharedPreferences sPrefs = context.getSharedPreferences("crutchesUsb", Context.MODE_PRIVATE);
        return sPrefs.getLong("dongle.cr2", 0);
    }

    public static ReplyMode getMode(Context context) {
        if (!FeatureFlags.enabled)
            return ReplyMode.No;
        final SharedPreferences sPrefs = context.getSharedPreferences("crutchesUsb", Context.MODE_PRIVATE);
        resetLegacyCrutches(sPrefs);
        int modeInd = sPrefs.getInt("dongle.crutches", 0);
        // The stored ordinal indexes ReplyMode.values(), so it depends on the enum's declaration
        // order; 0 is used when nothing is stored.
        final ReplyMode replyMode = ReplyMode.values()[modeInd];
        // Reading the mode also sets the global duplicate-reply flag, turning it either on or off.
        DongleReply.enabled = replyMode.isDuplicating();
        return replyMode;
    }

    public static void onUsbException(Context context, Exception exception, UsbDongle usbDongle) {
        if (usbDongle.getDevice().getType() != DeviceType.USB)
            return;
        if (exception instanceof UsbRequestTimeoutException) {
            int requestNum = ((UsbRequestTimeoutException) exception).getRequestNum();
            // Both branches save SingleCommand, so any timeout with a request number below 3
            // switches to single commands, while 3 or more changes nothing.
            if (requestNum < 1) {
                saveMode(ReplyMode.SingleCommand, usbDongle, context);
                return;
            }
            if (requestNum < 3) {
                saveMode(ReplyMode.SingleCommand, usbDongle, context);
                return;
            }
        } else if (exception instanceof WeirdReplyException) {
            saveMode(ReplyMode.DuplicateReplies, usbDongle, context);
            return;
        }
    }

    public static void onSessionStats(Context context, DeviceGeometry deviceStat, UsbDongle usbDongle) {
        Log.d("session finished stats", deviceStat.toString());
        // All three counters must reach 10. For example, 12 lost replies, 10 loss events and 40
        // received replies switch to DuplicateReplies, while 9 loss events would not.
        if (deviceStat.getLostReplies() >= 10
                && deviceStat.getLostReplyFacts() >= 10
                && deviceStat.getGotReplies() >= 10) {
            saveMode(ReplyMode.DuplicateReplies, usbDongle, context);
        }
    }

    /**
     * Save ReplyMode crutches to SharedPrefs
     *
     * @param mode      {@link ReplyMode mode} to save
     * @param usbDongle source of the session timestamp, if null - timestamp will not be saved
     * @param context   required to access SharedPrefs
     */
    public static void saveMode(final ReplyMode mode, final UsbDongle usbDongle, final Context context) {
        if (!FeatureFlags.enabled)
            return;
        // The timestamp is read now, on the caller's thread; 0 means there is no session and is
        // never written.
        final long timestamp = usbDongle == null ? 0 : usbDongle.getTimestamp();
        // The read, combine and write steps run as one task on the main looper, so saves from
        // different threads are applied one after another.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sPrefs = context.getSharedPreferences("crutchesUsb", Context.MODE_PRIVATE);
                ReplyMode currMode = ReplyMode.values()[sPrefs.getInt("dongle.crutches", 0)];
                SharedPreferences.Editor changer = sPrefs.edit();
                // combine decides whether the stored mode moves; an equal result writes nothing.
                ReplyMode tuned = currMode.combine(mode);
                boolean changed = false;
                if (currMode != tuned) {
                    changed = true;
                    changer.putInt("dongle.crutches", tuned.ordinal());
                }
                if (timestamp != 0) {
                    long lastTimestamp = sPrefs.getLong("dongle.cr2", 0);
                    if (timestamp != lastTimestamp) {
                        changed = true;
                        changer.putLong("dongle.cr2", timestamp);
                    }
                }
                if (changed)
                    changer.apply();
            }
        });
        // Turning duplication on takes effect immediately, before the posted write; modes that do
        // not duplicate leave the flag unchanged.
        if (mode.isDuplicating())
            DongleReply.enabled = true;
    }
}
