/*
 * Converts between LocalDate and a dot-separated string with a zero-based month, builds a
 * locale-dependent display pattern, and computes an age in whole years. formatDate and parseDate
 * undo each other, so these strings must be written and read by this pair.
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

public class DateFormats {
    public static String formatDate(LocalDate day) {
        // The month is stored zero-based, so March is written as 2.
        return String.format(Locale.US, "%d.%d.%d", day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    }

    public static DateTimeFormatter getDatePattern(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
        // A Russian-language locale gets day.month.year and a US country gets month/day/year,
        // whatever the system setting; other locales follow the system date order.
        if (locale.getLanguage().equals(new Locale("ru").getLanguage())) {
            return DateTimeFormatter.ofPattern("dd.MM.yyyy", locale);
        }

        if ("US".equals(locale.getCountry())) {
            return DateTimeFormatter.ofPattern("MM/dd/yyyy", locale);
        }

        String pattern = DateFormat.getDateFormat(context).format(new Date(2000, 11, 11));
        // The separator is the first non-digit character of a sample date formatted by the system.
        char splitter = pattern.replaceAll("\\d", "").charAt(0);
        char[] symbols = DateFormat.getDateFormatOrder(context);
        StringBuilder format = new StringBuilder();
        for (int i = 0; i < symbols.length; ++i) {
            switch (symbols[i]) {
                case 'y': format.append("yyyy"); break;
                case 'M': format.append("MM"); break;
                case 'd': format.append("dd"); break;
                default: continue;
            }
            // A separator follows each of the first two entries, so order d, M, y with '/' gives
            // dd/MM/yyyy.
            if (i < 2)
                format.append(splitter);
        }

        return DateTimeFormatter.ofPattern(format.toString(), context.getResources().getConfiguration().locale);
    }

    public static int getAgeYears(LocalDate date) {
        // Counts whole years from date to today; a date in the future gives zero or a negative
        // count.
        return org.threeten.bp.Period.between(date, LocalDate.now()).getYears();
    }

    public static LocalDate parseDate(String date) {
        if (date == null)
            return null;
        String[] parts = date.split("\\.");
        if (parts.length != 3)
            return null;
        // Adds back the 1 that formatDate subtracts; a non-numeric part throws
        // NumberFormatException and an out-of-range value throws from LocalDate.of.
        return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) + 1, Integer.parseInt(parts[2]));
    }
}
