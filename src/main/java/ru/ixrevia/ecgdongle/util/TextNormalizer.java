package ru.ixrevia.ecgdongle.util;

/**
 * Makes free text safe for a file name part.
 */
public class TextNormalizer {

    /**
     * Null gives "". Letters and digits are kept (any script), runs of other characters become a
     * single '_', and no '_' is left at either end. For example " Ivanov-Petrov  Jr." gives
     * "Ivanov_Petrov_Jr".
     */
    public static String normalize(String text) {
        if (text == null)
            return "";
        StringBuilder builder = new StringBuilder(text.length());
        boolean pendingSeparator = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp)) {
                if (pendingSeparator && builder.length() > 0)
                    builder.append('_');
                pendingSeparator = false;
                builder.appendCodePoint(cp);
            } else {
                pendingSeparator = true;
            }
        }
        return builder.toString();
    }
}
