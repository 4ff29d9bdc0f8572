/*
 * Formats durations through string resources and byte ranges as space-separated hex text.
 */
package app.util;

import android.content.res.Resources;

import app.dongle.StringIds;

public class StringFormats {

    /**
     * Under a minute only seconds are shown, and under an hour minutes and seconds; longer
     * durations show hours, minutes and seconds, with hours not wrapped at 24. For example,
     * 3,725,000 ms gives 1, 2 and 5.
     */
    public static String formatDuration(Resources resources, long ms) {
        final int seconds = (int) ((ms / 1000) % 60);
        final int minutes = (int) (((ms / 1000) / 60) % 60);
        final int hours = (int) (((ms / 1000) / 60) / 60);
        final int days = (int) ((((ms / 1000) / 60) / 60) / 24);
        if (ms < 60 * 1000) {
            return resources.getString(StringIds.timeStringSec, seconds);
        } else if (ms < 60 * 60 * 1000) {
            return resources.getString(StringIds.timeStringMin, minutes, seconds);
        }

        return resources.getString(StringIds.timeString, hours, minutes, seconds);
    }


    public static String toHex(byte[] array, boolean addPrefix, int offset, int len) {
        StringBuilder b = new StringBuilder();
        // len is the end index, not a count, so bytes offset through len-1 are printed. Each byte
        // becomes two lowercase hex digits (10 gives 0a, -1 gives ff) followed by a space,
        // including a trailing one.
        for (int i = offset; i < len; ++i) {
            if (addPrefix)
                b.append("0x");
            String hexString = Integer.toHexString(array[i] & 0xff);
            if (hexString.length() == 1) {
                b.append(0);
            }
            b.append(hexString);
            b.append(" ");
        }
        return b.toString();
    }
}
