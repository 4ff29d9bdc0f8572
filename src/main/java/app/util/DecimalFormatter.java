/*
 * Prints a double with the fewest decimals, up to maxDigits, that match it within 0.001, always
 * with a dot separator.
 */
package app.util;

import java.util.Locale;

public class DecimalFormatter {
    public static String formatDecimal(double a, int maxDigits) {
        if (a == Math.round(a)) {
            return String.format(Locale.US, "%.0f", a);
        } else {
            for (int i = 0; i < maxDigits; i++) {
                final double pow = Math.pow(10, i);
                double value = a * pow;
                // For 2.5: i=0 leaves a 0.5 gap, and i=1 gives 25 with no gap, so the format is
                // %.1f and 25/10 prints 2.5.
                if (Math.abs(value - (double) Math.round(value)) < 0.001) {
                    return String.format(Locale.US, String.format(Locale.US, "%%.%df", i), Math.round(value) / pow);
                }
            }
            final double pow = Math.pow(10, maxDigits);
            // No shorter fit: 1/3 with maxDigits 2 rounds 33.33 to 33 and prints 0.33.
            return String.format(Locale.US, String.format(Locale.US, "%%.%df", maxDigits), Math.round(pow * a) / pow);
        }
    }
}
